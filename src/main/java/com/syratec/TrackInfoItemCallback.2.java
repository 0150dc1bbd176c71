package com.syratec;

/**
 * Passes track-info results for one item to radio.
 */
final class TrackInfoItemCallback implements TrackInfoLoader.ItemCallback
{
    final Radio255538 radio;
    final AudioItem item;

    TrackInfoItemCallback(Radio255538 radio255538, AudioItem audioItem)
    {
        radio = radio255538;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackResult trackResult)
    {
        radio.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onResponse(String s, int i)
    {
        switch (i)
        {
        // Only codes -3 and -1 keep the response text in radio.lastHtml; other codes are ignored.
        case -3:
        case -1:
            radio.lastHtml = s;
            break;
        }
    }
}
