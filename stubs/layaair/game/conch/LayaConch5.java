/*
 * Stand-in for the game engine's runtime, which no registry serves. It holds only what the
 * plug-in calls: the game's Activity creates it with its Context, as the engine does at start,
 * and the plug-in reads that Context back.
 */
package layaair.game.conch;

import android.content.Context;

public class LayaConch5
{
    private static LayaConch5 mInstance;
    private Context mGameContext;

    public LayaConch5(Context gameContext)
    {
        mGameContext = gameContext;
        mInstance = this;
    }

    public static LayaConch5 GetInstance()
    {
        return mInstance;
    }

    public Context getGameContext()
    {
        return mGameContext;
    }
}
