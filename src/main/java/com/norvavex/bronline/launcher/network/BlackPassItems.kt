package com.norvavex.bronline.launcher.network

/** The Black Pass catalogue. */
class BlackPassItems
