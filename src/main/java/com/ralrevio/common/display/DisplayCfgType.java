package com.ralrevio.common.display;

/*
 * The type of display configuration currently being stored.
 */
public enum DisplayCfgType {
	ECHO,	// Echo display configuration file
	RFLKT	// Rflkt display configuration file
}
