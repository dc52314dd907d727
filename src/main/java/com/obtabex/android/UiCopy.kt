/*
 * Supplies the Android client's user-visible text in English or Chinese, with the language fixed
 * once from the code passed to the constructor. Every property is computed at construction through
 * tr, so one instance always answers in one language; switching language means building a new
 * UiCopy. The functions build messages around runtime values such as URLs, ids, close codes,
 * counts and error text, using the same template shape in both languages. Only the exact code "zh"
 * selects Chinese; any other code, such as "zh-CN" or "ZH", yields English.
 */
package com.obtabex.android

/**
 * Holds lang privately so callers cannot change it; every string goes through tr, which compares
 * lang against "zh" with a case-sensitive equality check.
 */
class UiCopy(private val lang: String) {
    /**
     * Exposes the same language test that tr makes, so callers can branch on language for text
     * this class does not cover. It is computed separately from tr, but both read the immutable
     * lang and so always agree.
     */
    val zh = lang == "zh"

    /**
     * Property initializers run in declaration order when the object is created, after lang is set
     * from the constructor, so tr already sees the chosen language. Each value is stored once and
     * is not recomputed on later reads.
     */
    val notConnected = tr("Not connected", "未连接")
    val listUnavailable = tr("Sessions unavailable", "会话列表不可用")
    val transcriptUnavailable = tr("Transcript unavailable", "记录不可用")
    val agentUrl = tr("Windows Agent URL", "Windows Agent 地址")
    val relayMode = tr("Relay mode", "中继模式")
    val relayUrl = tr("Relay URL", "中继地址")
    val relayRoom = tr("Relay room", "中继房间")
    val relayToken = tr("Relay token", "中继令牌")
    val relayPairToken = tr("Pair token", "配对令牌")
    val pairCode = tr("Pair code", "配对码")
    val pairAsAdmin = tr("Join room", "加入房间")
    val scanQr = tr("Scan QR", "扫码")
    val scanQrTitle = tr("Scan the Windows pairing QR code", "扫描 Windows 配对二维码")
    val scanQrHint = tr("Point the camera at the QR code shown on the Windows app.", "将摄像头对准 Windows 应用中的二维码。")
    val cameraPermissionDenied = tr("Camera permission denied", "相机权限被拒绝")
    val close = tr("Close", "关闭")
    val relayAdmin = tr("Admin device", "管理员设备")
    val devices = tr("Devices", "设备")
    val pairedBases = tr("Paired computers", "已配对电脑")
    val onlineMembers = tr("Online", "在线")
    val offline = tr("Offline", "离线")
    /**
     * Differs from noAgentInRoom below: this one reports that no Base is online yet, while that
     * one is scoped to the current computer room.
     */
    val noOnlineMembers = tr("Waiting for online Base", "等待 Base 上线")
    val noAgentSelected = tr("Select an online Base first", "请先选择在线 Base")
    val deviceName = tr("Device", "设备")
    val deviceId = tr("Device ID", "设备 ID")
    val permissionRole = tr("Permission", "权限")
    val status = tr("Status", "状态")
    val removeMember = tr("Remove member", "移除成员")
    val baseNotSelected = tr("No Base selected", "未选择 Base")
    val baseUnavailableHint = tr("Open Base and connect before using workspace tools.", "连接可用 Base 后再使用工作区工具。")
    val noAgentInRoom = tr("No online Base in this computer room", "当前电脑房间没有在线 Base")
    val selectAgentHint = tr("Select a Base", "选择 Base")
    val adminShort = tr("Admin", "管理员")
    val userShort = tr("User", "用户")
    val workspacePath = tr("Workspace Path", "工作区路径")
    val save = tr("Save", "保存")
    val configSaved = tr("Config saved", "配置已保存")
    val connectWs = tr("Connect WS", "连接 WS")
    val refresh = tr("Refresh", "刷新")
    val settings = tr("Settings", "设置")
    val settingsConnection = tr("Connection", "连接")
    val settingsRelayPairing = tr("Relay pairing", "中继配对")
    val settingsAppearance = tr("Appearance", "外观")
    val settingsDevice = tr("Device", "设备")
    val settingsSessionBehavior = tr("Session behavior", "会话行为")
    val settingsDiagnostics = tr("Diagnostics", "诊断")
    val theme = tr("Theme", "主题")
    val themeSystem = tr("System", "跟随系统")
    val themeLight = tr("Light", "浅色")
    val themeDark = tr("Dark", "深色")
    /**
     * The only label whose English form carries the "(dev)" suffix; the Chinese form is the bare
     * tool name.
     */
    val claudeDev = tr("Claude Code (dev)", "Claude Code")
    val outputMode = tr("Output mode", "输出模式")
    val outputModeResultOnly = tr("Result", "结果")
    val outputModeChanges = tr("Changes", "改动")
    val outputModeFull = tr("Full", "完整")
    val messageFontSize = tr("Message font size", "消息字号")
    val screenAwakeTime = tr("Screen awake time", "屏幕常亮时间")
    /**
     * Has the same wording as themeSystem but is a separate property, so the two settings can be
     * reworded independently.
     */
    val screenAwakeSystem = tr("System", "跟随系统")
    val screenAwakeFiveMinutes = tr("5 min", "5 分钟")
    val screenAwakeThirtyMinutes = tr("30 min", "30 分钟")
    val screenAwakeAlways = tr("Always", "始终")
    val inputColor = tr("Input color", "输入颜色")
    val outputColor = tr("Output color", "输出颜色")
    val hideEndedSessions = tr("Hide ended sessions", "隐藏已结束会话")
    val connectionHealth = tr("Connection health", "连接健康")
    val checkConnection = tr("Check", "检查")
    val checkingConnection = tr("Checking connection", "正在检查连接")
    val exportLogs = tr("Export logs", "导出日志")
    val inputLabel = tr("Input to current session", "发送到当前会话")
    val startHint = tr("Start an interactive CLI session", "启动交互式 CLI 会话")
    val startSession = tr("Start Session", "启动会话")
    val createSession = tr("Create Session", "创建 Session")
    val sessionName = tr("Session name", "Session 名称")
    val sessionNameHint = tr("Optional display name", "可选显示名称")
    val agentTool = tr("Agent tool", "Agent 工具")
    val create = tr("Create", "创建")
    val cancel = tr("Cancel", "取消")
    val killCurrent = tr("Kill Current", "终止当前")
    val send = tr("Send", "发送")
    val workingOnSession = tr("Working on current session", "当前会话执行中")
    val startNewSession = tr("New Session", "新建 Session")
    val emptyNoSession = tr("Create a session to start working.", "新建 Session 后开始工作。")
    val emptySession = tr("Type a task to begin.", "输入任务开始。")
    val emptySelectAgent = tr("Select a paired online Base before starting.", "请先选择已配对且在线的 Base。")
    val sessions = tr("Sessions", "会话")
    val sessionSearch = tr("Search sessions", "搜索会话")
    val sessionSearchHint = tr("Name or ID", "名称或 ID")
    val allCliSessions = tr("All CLI", "全部 CLI")
    val allStatusSessions = tr("All status", "全部状态")
    /**
     * Returns the same text in both languages; it still goes through tr so that all labels follow
     * one pattern.
     */
    val codexSessions = tr("Codex", "Codex")
    val claudeSessions = tr("Claude Code", "Claude Code")
    val runningSessions = tr("Running", "运行中")
    val endedSessions = tr("Ended", "已结束")
    val transcript = tr("Transcript", "记录")
    val session = tr("Session", "会话")
    val noSession = tr("No session selected", "未选择会话")
    val newSession = tr("New", "新建")
    val manage = tr("Manage", "管理")
    val actions = tr("Actions", "操作")
    val sessionActions = tr("Session actions", "会话操作")
    val noAdminActions = tr("No admin actions available", "当前没有可用管理操作")
    /**
     * deleting, deleteComponent and deleteDevice all read "Delete" in English. Keeping three
     * properties lets each call site's label change without affecting the others.
     */
    val deleting = tr("Delete", "删除")
    val wakeSession = tr("Wake", "唤醒")
    val baseOffline = tr("Base offline", "Base 离线")
    val sessionOffline = tr("Session offline", "Session 离线")
    val downloading = tr("Downloading...", "下载中...")
    val localMode = tr("Local", "本地")
    val relayModeShort = tr("Relay", "中继")
    val fileCountSuffix = tr("files", "个文件")
    val copyMessage = tr("Copy", "复制")
    val copiedMessage = tr("Copied", "已复制")
    val expand = tr("Expand", "展开")
    val collapse = tr("Collapse", "收起")
    val files = tr("Files", "文件")
    val components = tr("Components", "组件")
    val panels = tr("Panels", "面板")
    /**
     * Shares the English text "Full" with outputModeFull, but the Chinese texts differ, so the two
     * properties are not interchangeable.
     */
    val fullScreen = tr("Full", "全屏")
    val bottomSheet = tr("Sheet", "抽屉")
    val mounted = tr("Mounted", "已挂载")
    val loading = tr("Loading", "加载中")
    val permissionRequired = tr("Permission required", "需要权限")
    val unavailable = tr("Unavailable", "不可用")
    val emptyPanel = tr("No panel content", "暂无面板内容")
    val panelError = tr("Panel error", "面板错误")
    val catalog = tr("Catalog", "目录")
    val registry = tr("Registry", "注册表")
    val remote = tr("Remote", "远端")
    val remoteSearch = tr("Search remote", "搜索远端")
    val remoteSearchHint = tr("Component name or id", "组件名称或 ID")
    val noComponents = tr("No components", "暂无组件")
    val noRemoteComponents = tr("No remote components", "暂无远端组件")
    val componentDetail = tr("Detail", "详情")
    val latestVersion = tr("Latest", "最新版本")
    val compatibility = tr("Compatibility", "兼容性")
    val publisher = tr("Publisher", "发布者")
    val signature = tr("Signature", "签名")
    val trust = tr("Trust", "信任")
    val artifact = tr("Artifact", "产物")
    val changelog = tr("Changelog", "变更")
    val loaded = tr("Loaded", "已加载")
    val unloaded = tr("Unloaded", "未加载")
    val missingPackage = tr("Missing package", "缺包")
    val permissions = tr("Permissions", "权限")
    val credentials = tr("Credentials", "凭据")
    val grant = tr("Grant", "授权")
    val deny = tr("Deny", "拒绝")
    val recentUsage = tr("Recent usage", "最近使用")
    val deniedReason = tr("Denied reason", "拒绝原因")
    val noDeclaredPermissions = tr("No declared permissions", "暂无声明权限")
    val noCredentialDeclarations = tr("No credential declarations", "暂无凭据声明")
    val credentialKind = tr("Credential kind", "凭据类型")
    val baseAudit = tr("Base audit", "Base 审计")
    val auditUnavailable = tr("Base audit unavailable", "Base 审计不可用")
    val noAuditEvents = tr("No audit events", "暂无审计事件")
    val lifecycleAudit = tr("Lifecycle", "生命周期")
    val permissionAuthorizationAudit = tr("Permission authorization", "权限授权")
    val credentialDelegationAudit = tr("Credential delegation", "凭据委托")
    val runtimePermissionAudit = tr("Runtime permission", "运行时权限")
    val none = tr("None", "无")
    val manifest = tr("Manifest", "清单")
    val install = tr("Install", "安装")
    val load = tr("Load", "加载")
    val unload = tr("Unload", "取消加载")
    val update = tr("Update", "更新")
    val rollback = tr("Rollback", "回滚")
    val uninstall = tr("Uninstall", "卸载包")
    val deleteComponent = tr("Delete", "删除")
    val disableOnly = tr("Disable", "仅禁用")
    val removePackageKeepData = tr("Remove keep data", "移除保留数据")
    val removePackageAndData = tr("Remove all", "移除全部")
    val sessionFiles = tr("Session", "会话")
    /**
     * Renders "Base" as a translated word in Chinese, whereas other strings, such as
     * fileFailureBase and baseOffline, keep "Base" untranslated.
     */
    val baseFiles = tr("Base", "主机")
    val noFiles = tr("No files yet", "暂无文件")
    val selectSession = tr("Select a session first", "请先选择会话")
    val upload = tr("Upload", "上传")
    val download = tr("Download", "下载")
    val deleteDevice = tr("Delete", "删除")
    val downloadTitle = tr("Download file", "下载文件")
    val uploading = tr("Uploading...", "上传中...")
    val uploadReading = tr("Reading file...", "正在读取文件...")
    val uploadCompressing = tr("Compressing image...", "正在压缩图片...")
    val uploadSending = tr("Preparing upload...", "正在准备上传...")
    val uploadProcessing = tr("Processing upload...", "正在处理上传...")
    val uploadComplete = tr("Uploaded", "已上传")
    val uploadFailedShort = tr("Upload failed", "上传失败")
    val downloadFailedShort = tr("Download failed", "下载失败")
    val deleteFailedShort = tr("Delete failed", "删除失败")
    val retryDownload = tr("Retry", "重试")
    /**
     * These short category labels are suitable as the category argument of fileFailure, which
     * joins a category and a detail message with a colon.
     */
    val fileFailurePermission = tr("Permission", "权限")
    val fileFailureNetwork = tr("Network", "网络")
    val fileFailureTooLarge = tr("File too large", "文件过大")
    val fileFailureNotFound = tr("Not found", "未找到")
    val fileFailureIntegrity = tr("File integrity", "文件校验")
    val fileFailureStorage = tr("Storage", "存储")
    val fileFailureBase = tr("Base", "Base")
    val fileFailureUnknown = tr("Unknown", "未知")
    val deletedShort = tr("Deleted", "已删除")
    val wsConnected = tr("Base connected", "Base 已连接")
    val reconnectingNow = tr("Reconnecting Relay now", "正在重连 Relay")
    val starting = tr("Starting session", "正在启动会话")
    val adminPermissionRequired = tr("Admin permission required", "需要管理员权限")
    val exportingLogs = tr("Exporting logs", "正在导出日志")

    /**
     * Unlike the properties, these functions build their text on every call. Both templates are
     * interpolated before tr picks one, so each call builds both strings.
     */
    fun connecting(url: String) = tr("Connecting $url", "正在连接 $url")
    fun wsFailed(message: String) = tr("WebSocket failed: $message", "WebSocket 失败：$message")
    /**
     * The code is printed as a plain decimal integer, for example wsClosed(1006) gives "WebSocket
     * closed (1006)" in English and "WebSocket 已关闭（1006）" in Chinese.
     */
    fun wsClosed(code: Int) = tr("WebSocket closed ($code)", "WebSocket 已关闭（$code）")
    /**
     * The English form attaches the unit directly to the number, while the Chinese form puts it
     * after a space. For example, reconnecting(5, "timeout") gives "Relay reconnecting in 5s:
     * timeout".
     */
    fun reconnecting(seconds: Int, reason: String) = tr("Relay reconnecting in ${seconds}s: $reason", "Relay 将在 $seconds 秒后重连：$reason")
    fun listFailed(message: String) = tr("List failed: $message", "会话列表失败：$message")
    fun transcriptFailed(message: String) = tr("Transcript failed: $message", "读取记录失败：$message")
    fun started(id: String) = tr("Started $id", "已启动 $id")
    fun startFailed(message: String) = tr("Start failed: $message", "启动失败：$message")
    fun killing(id: String) = tr("Killing $id", "正在终止 $id")
    fun killed(id: String) = tr("Killed $id", "已终止 $id")
    fun killFailed(message: String) = tr("Kill failed: $message", "终止失败：$message")
    fun inputSent(id: String) = tr("Input sent to $id", "已发送到 $id")
    fun inputFailed(message: String) = tr("Input failed: $message", "发送失败：$message")
    fun filesUnavailable(message: String) = tr("Files unavailable: $message", "文件不可用：$message")
    fun componentsUnavailable(message: String) = tr("Components unavailable: $message", "组件不可用：$message")
    /**
     * Both templates are identical, so the language of the result depends entirely on the action
     * and id passed in. Passing a label from this same instance, such as install, keeps the whole
     * message in one language.
     */
    fun componentActionRunning(action: String, id: String) = tr("$action $id", "$action $id")
    /**
     * The "done" wording comes from the template, while the action word comes from the caller. For
     * example, componentActionDone(install, "x") gives "Install done: x" in English.
     */
    fun componentActionDone(action: String, id: String) = tr("$action done: $id", "$action 已完成：$id")
    fun componentActionFailed(action: String, message: String) = tr("$action failed: $message", "$action 失败：$message")
    /**
     * Same as componentActionDone but appends the version after the id, separated by a single
     * space.
     */
    fun remoteComponentActionDone(action: String, id: String, version: String) = tr("$action done: $id $version", "$action 已完成：$id $version")
    fun preparing(name: String) = tr("Preparing $name", "正在准备 $name")
    fun removing(id: String) = tr("Removing $id", "正在移除 $id")
    fun removed(id: String) = tr("Removed $id", "已移除 $id")
    fun removeFailed(message: String) = tr("Remove failed: $message", "移除失败：$message")
    fun uploaded(name: String) = tr("Uploaded $name", "已上传 $name")
    fun uploadFailed(message: String) = tr("Upload failed: $message", "上传失败：$message")
    /**
     * sent and total are inserted as given, so any byte or unit formatting must already be applied
     * by the caller. For example, ("a.png", "1 MB", "4 MB") gives "Uploading a.png (1 MB / 4 MB)".
     */
    fun uploadingFile(name: String, sent: String, total: String) = tr("Uploading $name ($sent / $total)", "正在上传 $name（$sent / $total）")
    fun downloaded(name: String) = tr("Saved $name", "已保存 $name")
    fun downloadFailed(message: String) = tr("Download failed: $message", "下载失败：$message")
    fun deleteFailed(message: String) = tr("Delete failed: $message", "删除失败：$message")
    /**
     * The English form uses an ASCII colon followed by a space; the Chinese form uses a full-width
     * colon with no space.
     */
    fun fileFailure(category: String, message: String) = tr("$category: $message", "$category：$message")
    fun pairingApplied(name: String) = tr("Paired with $name", "已配对 $name")
    fun pairingFailed(message: String) = tr("Pairing failed: $message", "配对失败：$message")
    /**
     * A blank room, meaning empty or whitespace only, yields the "no computer paired" text
     * whatever admin is. Otherwise the admin suffix is appended, and the room name itself never
     * appears in the output. For example, pairingReady("r1", true) gives "Paired computer ready as
     * admin", and pairingReady("r1", false) gives "Paired computer ready".
     */
    fun pairingReady(room: String, admin: Boolean) = if (room.isBlank()) tr("No computer paired", "未配对电脑") else tr("Paired computer ready" + if (admin) " as admin" else "", "已配对电脑" + if (admin) "，当前为管理员" else "")
    fun usingAgent(url: String) = tr("Using base $url", "正在使用 Base $url")
    /**
     * Reports that live updates were replaced by periodic refresh and carries the underlying error
     * message after the colon.
     */
    fun wsFallback(message: String) = tr("Live updates unavailable, using refresh: $message", "实时更新不可用，已使用自动刷新：$message")
    /**
     * eventCount is inserted as an integer with the same fixed wording for every count. For
     * example, ("log.txt", 12) gives "Saved log.txt (12 events)".
     */
    fun logsExported(fileName: String, eventCount: Int) = tr("Saved $fileName ($eventCount events)", "已保存 $fileName（$eventCount 条事件）")
    fun logsExportFailed(message: String) = tr("Log export failed: $message", "日志导出失败：$message")
    /**
     * The summary text is inserted unchanged, so its language and content come from the caller.
     */
    fun connectionHealthOk(summary: String) = tr("Connection ok: $summary", "连接正常：$summary")
    fun connectionHealthFailed(message: String) = tr("Connection check failed: $message", "连接检查失败：$message")

    /**
     * Returns the Chinese argument only when lang equals "zh" exactly, and the English argument
     * otherwise. Both arguments are evaluated before the choice is made.
     */
    private fun tr(en: String, zh: String) = if (lang == "zh") zh else en
}
