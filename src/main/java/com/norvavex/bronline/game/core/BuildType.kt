/*
 * Lists build kinds with integer codes; fromBuildConfig returns Release unconditionally.
 */
package com.norvavex.bronline.game.core

enum class BuildType(val code: Int) {
    Debug(0),
    QA(1),
    MassTest(2),
    Cbt1(3),
    Cbt2(6),
    AllServers(4),
    Release(5),
    Stage(8);

    companion object {
        @JvmStatic
        fun fromBuildConfig(): BuildType {
            return Release
        }
    }
}
