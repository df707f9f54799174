/*
 * Kinds of player a screen can use; only streaming exists here.
 */
package com.renvovik.kambi;

public enum PlayerType { STREAM }
