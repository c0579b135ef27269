/*
 * Selects how putTypedExtra reads and stores each call argument.
 */
package com.alralor.yeeha.flutter_interaction

enum class ParamType {
    Int,
    Long,
    String,
    Other
}
