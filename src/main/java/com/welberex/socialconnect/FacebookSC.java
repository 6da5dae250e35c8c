package com.welberex.socialconnect;

/**
 * The game's Facebook connection, handed to the engine by GameView.GetFacebookSC. Facebook is not
 * part of this build (its feature is off), so the main activity holds none and the engine gets
 * null.
 */
public class FacebookSC {
}
