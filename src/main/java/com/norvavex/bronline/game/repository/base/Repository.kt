package com.norvavex.bronline.game.repository.base

/** The common type of the game's data repositories. */
interface Repository
