/*
 * Kinds that RelayJsonSchema hands to matchesKind when checking each field value.
 */
package com.obtabex.android

enum class RelayJsonKind {
    STRING,
    INT,
    BOOLEAN,
    OBJECT,
    ARRAY,
    OBJECT_OR_ARRAY,
    ANY,
}
