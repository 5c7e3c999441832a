package org.dalbelio.situationware

// Screen states. Navigation is a single state variable; it is consumed by [AppRoot].
sealed interface Screen {
    /**
     * Adding a state requires matching branches in both AppRoot whens.
     */
    data object Loading : Screen
    data object Login   : Screen
    data object Map     : Screen
    data object Chat    : Screen
    data object Exercise    : Screen
    data object Resources   : Screen
}
