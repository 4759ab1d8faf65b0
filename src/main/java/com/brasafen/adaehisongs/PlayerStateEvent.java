package com.brasafen.adaehisongs;

/** SKELETON: to be written (issue 5). */
public class PlayerStateEvent {
}
