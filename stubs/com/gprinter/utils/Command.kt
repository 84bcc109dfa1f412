// Stand-in for the GPrinter SDK: the printer's command language.
package com.gprinter.utils

enum class Command { ESC, TSC }
