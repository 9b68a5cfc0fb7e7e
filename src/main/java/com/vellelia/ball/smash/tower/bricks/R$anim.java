/*
 * An empty final class that cannot be instantiated, because its only constructor is private.
 */
package com.vellelia.ball.smash.tower.bricks;

public final class R$anim {
    private R$anim() {
    }
}
