/*
 * Startup steps the server helper drives: load config, load saves, then start the main activity or
 * the game scene.
 */
package com.evsara.snsutils;

public interface SNSApplicationListener {
	public void loadConfigFiles();
	public void loadSaveData();
	public void startMainActivity();
	public void startGameScene();
}
