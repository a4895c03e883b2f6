/*
 * Provides two reusable composable lambdas for a tutorial panel: a white rounded close icon and an
 * empty box that fills the panel's width and most of its height.
 */
package com.norvavex.bronline.game.ui.widget.block.tutorial

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource

import com.norvavex.bronline.R

/**
 * With contentDescription null, accessibility services give this icon no label of its own.
 */
val PanelCloseIconLambda: @Composable () -> Unit = {
                Icon(
                    painter = painterResource(id = R.drawable.ic_close_rounded),
                    contentDescription = null,
                    tint = Color.White
                )
            }

/**
 * The Box has no children and only reserves space, for example 900 px tall inside a 1000 px
 * parent.
 */
val PanelBoxLambda: @Composable () -> Unit = {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .fillMaxHeight(fraction = 0.9f)
                )
            }
