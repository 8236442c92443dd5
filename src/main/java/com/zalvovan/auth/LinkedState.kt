package com.zalvovan.auth

/** How a channel credential relates to the current player (see Auth.fetchLinkedState). */
enum class LinkedState {
    NONE,
    PRESERVE_CURRENT_PLAYER,
    LOAD_EXIST_PLAYER,
    LINK_CURRENT_PLAYER,
    LOAD_NEW_PLAYER
}
