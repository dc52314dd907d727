/*
 * Represents each status or error line the app can show as a typed value, and turns it into text
 * only when render is called with a UiCopy. Singleton objects cover fixed messages, while data
 * classes carry the values the text needs, such as ids, URLs, codes or counts. render is the one
 * place that maps each variant to a UiCopy property or function, so wording and formatting live in
 * UiCopy and callers only pick a variant and its arguments. Because a message holds no finished
 * text, the same value can be rendered with whichever UiCopy instance is passed in.
 */
package com.obtabex.android

/**
 * Sealed, so the when expression in render must cover every subclass; adding a variant without a
 * matching branch fails to compile.
 */
sealed class UiMessage {
    /**
     * Renders as an empty string without reading UiCopy, so it yields no text whatever copy is
     * supplied.
     */
    object Empty : UiMessage()
    object NotConnected : UiMessage()
    object ListUnavailable : UiMessage()
    object TranscriptUnavailable : UiMessage()
    object CameraPermissionDenied : UiMessage()
    object NoAgentInRoom : UiMessage()
    object NoAgentSelected : UiMessage()
    /**
     * Uploading and the Upload* stage objects below each map to their own UiCopy property; nothing
     * in render ties them to an order.
     */
    object Uploading : UiMessage()
    object UploadReading : UiMessage()
    object UploadCompressing : UiMessage()
    object UploadSending : UiMessage()
    object UploadProcessing : UiMessage()
    object UploadComplete : UiMessage()
    /**
     * The Short variants carry no detail, unlike the data classes with similar names further down,
     * which take a message string.
     */
    object UploadFailedShort : UiMessage()
    object Downloading : UiMessage()
    object Download : UiMessage()
    object DownloadFailedShort : UiMessage()
    object Deleting : UiMessage()
    object DeletedShort : UiMessage()
    object DeleteFailedShort : UiMessage()
    object WsConnected : UiMessage()
    object ReconnectingNow : UiMessage()
    object Starting : UiMessage()
    object AdminPermissionRequired : UiMessage()
    object CheckingConnection : UiMessage()
    object ExportingLogs : UiMessage()
    object ConfigSaved : UiMessage()

    /**
     * The only variant whose text does not come from UiCopy: render returns value unchanged, so
     * the supplied copy has no effect on it.
     */
    data class Raw(val value: String) : UiMessage()
    data class Connecting(val url: String) : UiMessage()
    data class WsFailed(val message: String) : UiMessage()
    /**
     * Holds the numeric close code; turning it into words is left to UiCopy.wsClosed.
     */
    data class WsClosed(val code: Int) : UiMessage()
    /**
     * Both fields go to UiCopy.reconnecting in this order, e.g. Reconnecting(5, "timeout") renders
     * as whatever that function builds from 5 and "timeout".
     */
    data class Reconnecting(val seconds: Int, val reason: String) : UiMessage()
    data class ListFailed(val message: String) : UiMessage()
    data class TranscriptFailed(val message: String) : UiMessage()
    data class Started(val id: String) : UiMessage()
    data class StartFailed(val message: String) : UiMessage()
    data class Killing(val id: String) : UiMessage()
    data class Killed(val id: String) : UiMessage()
    data class KillFailed(val message: String) : UiMessage()
    data class InputSent(val id: String) : UiMessage()
    data class InputFailed(val message: String) : UiMessage()
    data class FilesUnavailable(val message: String) : UiMessage()
    data class ComponentsUnavailable(val message: String) : UiMessage()
    data class ComponentActionRunning(val action: String, val id: String) : UiMessage()
    data class ComponentActionDone(val action: String, val id: String) : UiMessage()
    data class ComponentActionFailed(val action: String, val message: String) : UiMessage()
    /**
     * Adds a version to the fields of ComponentActionDone; the two have separate branches in
     * render and call different UiCopy functions.
     */
    data class RemoteComponentActionDone(val action: String, val id: String, val version: String) : UiMessage()
    data class Preparing(val name: String) : UiMessage()
    data class Removing(val id: String) : UiMessage()
    data class Removed(val id: String) : UiMessage()
    data class RemoveFailed(val message: String) : UiMessage()
    data class Uploaded(val name: String) : UiMessage()
    data class UploadFailed(val message: String) : UiMessage()
    /**
     * sent and total are already strings, so any size formatting happens before the message is
     * built; render passes name, sent and total through in that order.
     */
    data class UploadingFile(val name: String, val sent: String, val total: String) : UiMessage()
    data class Downloaded(val name: String) : UiMessage()
    data class DownloadFailed(val message: String) : UiMessage()
    data class DeleteFailed(val message: String) : UiMessage()
    data class FileFailure(val category: String, val message: String) : UiMessage()
    data class PairingApplied(val name: String) : UiMessage()
    data class PairingFailed(val message: String) : UiMessage()
    data class UsingAgent(val url: String) : UiMessage()
    data class WsFallback(val message: String) : UiMessage()
    /**
     * As a data class it compares by value, so two exports with the same file name and event count
     * are equal.
     */
    data class LogsExported(val fileName: String, val eventCount: Int) : UiMessage()
    data class LogsExportFailed(val message: String) : UiMessage()
    data class ConnectionHealthOk(val summary: String) : UiMessage()
    data class ConnectionHealthFailed(val message: String) : UiMessage()

    /**
     * Builds the display text by dispatching on the variant: objects are matched by equality and
     * map to a UiCopy property, while data classes are matched with is and their fields are passed
     * positionally to the UiCopy function of the same name.
     */
    fun render(copy: UiCopy): String =
        when (this) {
            // Handled before any UiCopy lookup; no copy member is read for this case.
            Empty -> ""
            is Raw -> value
            NotConnected -> copy.notConnected
            ListUnavailable -> copy.listUnavailable
            TranscriptUnavailable -> copy.transcriptUnavailable
            CameraPermissionDenied -> copy.cameraPermissionDenied
            NoAgentInRoom -> copy.noAgentInRoom
            NoAgentSelected -> copy.noAgentSelected
            Uploading -> copy.uploading
            UploadReading -> copy.uploadReading
            UploadCompressing -> copy.uploadCompressing
            UploadSending -> copy.uploadSending
            UploadProcessing -> copy.uploadProcessing
            UploadComplete -> copy.uploadComplete
            UploadFailedShort -> copy.uploadFailedShort
            Downloading -> copy.downloading
            Download -> copy.download
            DownloadFailedShort -> copy.downloadFailedShort
            Deleting -> copy.deleting
            DeletedShort -> copy.deletedShort
            DeleteFailedShort -> copy.deleteFailedShort
            WsConnected -> copy.wsConnected
            ReconnectingNow -> copy.reconnectingNow
            Starting -> copy.starting
            AdminPermissionRequired -> copy.adminPermissionRequired
            CheckingConnection -> copy.checkingConnection
            ExportingLogs -> copy.exportingLogs
            ConfigSaved -> copy.configSaved
            is Connecting -> copy.connecting(url)
            is WsFailed -> copy.wsFailed(message)
            is WsClosed -> copy.wsClosed(code)
            is Reconnecting -> copy.reconnecting(seconds, reason)
            is ListFailed -> copy.listFailed(message)
            is TranscriptFailed -> copy.transcriptFailed(message)
            is Started -> copy.started(id)
            is StartFailed -> copy.startFailed(message)
            is Killing -> copy.killing(id)
            is Killed -> copy.killed(id)
            is KillFailed -> copy.killFailed(message)
            is InputSent -> copy.inputSent(id)
            is InputFailed -> copy.inputFailed(message)
            is FilesUnavailable -> copy.filesUnavailable(message)
            is ComponentsUnavailable -> copy.componentsUnavailable(message)
            is ComponentActionRunning -> copy.componentActionRunning(action, id)
            is ComponentActionDone -> copy.componentActionDone(action, id)
            is ComponentActionFailed -> copy.componentActionFailed(action, message)
            is RemoteComponentActionDone -> copy.remoteComponentActionDone(action, id, version)
            is Preparing -> copy.preparing(name)
            is Removing -> copy.removing(id)
            is Removed -> copy.removed(id)
            is RemoveFailed -> copy.removeFailed(message)
            is Uploaded -> copy.uploaded(name)
            is UploadFailed -> copy.uploadFailed(message)
            is UploadingFile -> copy.uploadingFile(name, sent, total)
            is Downloaded -> copy.downloaded(name)
            is DownloadFailed -> copy.downloadFailed(message)
            is DeleteFailed -> copy.deleteFailed(message)
            is FileFailure -> copy.fileFailure(category, message)
            is PairingApplied -> copy.pairingApplied(name)
            is PairingFailed -> copy.pairingFailed(message)
            is UsingAgent -> copy.usingAgent(url)
            is WsFallback -> copy.wsFallback(message)
            is LogsExported -> copy.logsExported(fileName, eventCount)
            is LogsExportFailed -> copy.logsExportFailed(message)
            is ConnectionHealthOk -> copy.connectionHealthOk(summary)
            is ConnectionHealthFailed -> copy.connectionHealthFailed(message)
        }
}
