/*
 * Holds one game's id, display name, image URL and game URL as mutable fields with plain getters
 * and setters. GamesAdapter reads the name and image URL from it for each row.
 */
package com.torlezo.android.gamesonline.util;

public class Game{
	int id;
	String GameName;
	String GameImageURL;
	String GameURL;
	
	public Game(int id, String gameName, String gameImageURL, String gameURL){
		this.id = id;
		this.GameName = gameName;
		this.GameImageURL = gameImageURL;
		this.GameURL = gameURL;
	}

	public String getGameImageURL() {
		return GameImageURL;
	}

	public String getGameName() {
		return GameName;
	}

	public String getGameURL() {
		return GameURL;
	}

	public int getId() {
		return id;
	}

	public void setGameImageURL(String gameImageURL) {
		this.GameImageURL = gameImageURL;
	}

	public void setGameName(String gameName) {
		this.GameName = gameName;
	}

	public void setGameURL(String gameURL) {
		this.GameURL = gameURL;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public String toString() {
		// GameURL is left out of this text.
		return "Game [id=" + id + ", GameName=" + GameName + ", GameImageURL="
				+ GameImageURL + "]";
	}
	
	
	
}
