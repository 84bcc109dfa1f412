// Stand-in for the GPrinter SDK: how the printer is reached.
package com.gprinter.utils

enum class ConnMethod { BLUETOOTH, USB, WIFI }
