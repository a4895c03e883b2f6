package com.norvavex.bronline.game.gui.socialAction.data

/** An entry of the social interaction catalogue. */
class SocialInteraction
