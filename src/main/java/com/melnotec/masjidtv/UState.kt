/*
 * Lists the states an app update check and download can report.
 */
package com.melnotec.masjidtv

enum class UState { CHECKING, UP_TO_DATE, AVAILABLE, DOWNLOADING, READY, ERROR }
