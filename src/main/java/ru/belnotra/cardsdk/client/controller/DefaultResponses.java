/*
 * Holds response types decoded from the stream. InitClient reads the base Response data, then an
 * int app version, a single byte as game id, and finally a streamed profile object. The read order
 * must match the order the sender wrote them in.
 */
package ru.belnotra.cardsdk.client.controller;

import java.io.IOException;

import ru.belnotra.cardsdk.android.socialnetwork.ProfileManager;
import ru.belnotra.cardsdk.util.ArgsInputStream;
import ru.belnotra.cardsdk.util.Response;

public class DefaultResponses
{
    public static class InitClient extends Response
    {
        public final static byte serialVersionUID = 1;

        int appVersion;

        int gameId;

        ProfileManager.Profile profile;

        @Override
        public byte getClassVersion()
        {
            return 1;
        }

        @Override
        public byte getClassId()
        {
            return 16;
        }

        @Override
        public void read(ArgsInputStream in) throws IOException
        {
            super.read(in);

            appVersion = in.readInt();
            // One byte is read, so a game id only survives this round trip if it fits the byte
            // range.
            gameId = in.readByte();
            profile = (ProfileManager.Profile) in.readStreaming();
        }
    }
}
