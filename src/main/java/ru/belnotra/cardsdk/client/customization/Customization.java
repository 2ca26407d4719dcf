/*
 * Holds app-wide customization as one static instance. Callers install it with setInstance and
 * clear it with dispose, and getInstance returns null before installation and after disposal. A
 * concrete subclass supplies the Google Play services value and the latest-version URL. This base
 * keeps a Configuration and a registry of GameCustom objects keyed by game id, and gives fixed
 * defaults for version, version name and ad support.
 */
package ru.belnotra.cardsdk.client.customization;

import java.util.HashMap;

import ru.belnotra.cardsdk.client.configuration.Configuration;

public abstract class Customization
{
    private static Customization instance = null;
    private Configuration configuration;
    private HashMap<Integer, GameCustom> gameCustoms = new HashMap<Integer, GameCustom>();

    public static Customization getInstance()
    {
        return instance;
    }

    public static void setInstance(Customization instance)
    {
        Customization.instance = instance;
    }

    public static void dispose()
    {
        instance = null;
    }

    public abstract int isSupportGooglePlayServices();

    public abstract String getUrlLastVersion();

    public void setConfiguration(Configuration configuration)
    {
        this.configuration = configuration;
    }

    public Configuration getConfiguration()
    {
        return configuration;
    }

    /**
     * 
     * @return version
     */
    @Deprecated
    public int getVersion()
    {
        return 1;
    }

    public String getVersionName()
    {
        return "1";
    }

    /**
     * 
     * @return show AD
     */
    public boolean isSupportAds()
    {
        return true;
    }

    public GameCustom getGameCustom(int gameId)
    {
        return gameCustoms.get(gameId);
    }

    public void putGameCustom(int gameId, GameCustom gameCustom)
    {
        gameCustoms.put(gameId, gameCustom);
    }

    public void removeGameCustom(int gameId)
    {
        gameCustoms.remove(gameId);
    }

    /**
     * Keeps only the entry for exclude: it is read, the whole map is cleared, and it is put back.
     * If no entry existed, the map ends up holding a null value under exclude.
     */
    public void removeAllGameCustomExcluding(int exclude)
    {
        GameCustom gameCustom = getGameCustom(exclude);
        gameCustoms.clear();
        putGameCustom(exclude, gameCustom);
    }
}
