/*
 * Names seven lifecycle operations for components, from Install to Delete.
 */
package com.obtabex.android

enum class ComponentLifecycleOperation {
    Install,
    Load,
    Unload,
    Update,
    Rollback,
    Uninstall,
    Delete,
}
