package com.mivorio.alkitab;

/** How the screens play tracks: streamed through the player service. */
public enum PlayerType {
	STREAM
}
