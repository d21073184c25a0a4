/*
 * Declares the two task kinds, SEG and END, with no other members.
 */
package com.lanbevan.app.live

enum class TaskKind { SEG, END }
