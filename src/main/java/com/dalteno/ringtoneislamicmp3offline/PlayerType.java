package com.dalteno.ringtoneislamicmp3offline;

/**
 * How the screens play their items.
 */
public enum PlayerType {
	STREAM
}
