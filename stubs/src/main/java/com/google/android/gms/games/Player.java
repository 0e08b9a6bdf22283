// Stand-in for Google Play services' Player (the library is not available here): a player the
// GamesServer issued an ID to.
package com.google.android.gms.games;

public final class Player
{
    private final String playerId;
    private final String displayName;

    Player(String playerId, String displayName)
    {
        this.playerId = playerId;
        this.displayName = displayName;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String getPlayerId()
    {
        return playerId;
    }
}
