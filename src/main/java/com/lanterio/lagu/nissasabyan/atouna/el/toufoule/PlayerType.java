/*
 * Single-constant enum; STREAM is the only mode it names.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

/**
 * How the player plays tracks.
 */
public enum PlayerType
{
	STREAM
}
