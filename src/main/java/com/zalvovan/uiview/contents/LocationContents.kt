package com.zalvovan.uiview.contents

/** Contents shown at one of several locations of their Global (a deep link names it). */
abstract class LocationContents(val location: Int) : Contents()
