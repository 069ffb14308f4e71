package com.tallevik.util

import java.util.Timer

/**
 * One logcat capture of LogUtil: its timer, the lines kept so far, and whether it still runs.
 */
class LogObj(val timer: Timer, val logs: StringBuffer, var running: Boolean)
