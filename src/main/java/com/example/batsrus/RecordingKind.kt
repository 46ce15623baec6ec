/*
 * Four categories that a recording can be tagged with.
 */
package com.example.batsrus

enum class RecordingKind {
    FIELD,
    DUBIOUS,
    IMPORTED,
    DEMO,
}
