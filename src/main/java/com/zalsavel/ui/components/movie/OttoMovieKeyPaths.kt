/*
 * Lists the layer names whose colours OttoMovie overrides. The leading "**" wildcard in each
 * KeyPath matches that named content at any depth in the animation, so layer nesting does not
 * matter.
 */
package com.zalsavel.ui.components.movie

import com.airbnb.lottie.model.KeyPath

enum class OttoMovieKeyPaths(val keyPath: KeyPath) {
    SHADOW_FILL(keyPath = KeyPath("**", "Shadow Fill")), OUTLINE_STROKE(
        keyPath = KeyPath("**", "Illustration Outline")
    ),
    OUTLINE_STROKE2(keyPath = KeyPath("**", "Illustration Outline 2")), OUTLINE_STROKE3(
        keyPath = KeyPath("**", "Illustration Outline 3")
    ),
    FILL(keyPath = KeyPath("**", "Illustration Fill")),
    FILL2(keyPath = KeyPath("**", "Illustration Fill 2")),
    FILL3(keyPath = KeyPath("**", "Illustration Fill 3"))
}
