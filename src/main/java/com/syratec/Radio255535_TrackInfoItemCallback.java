/*
 * A ShoutcastInfoTask.ItemCallback tying one Radio255535 to one item. Results go to the owner's
 * showTrackInfo, and responses coded -3 or -1 store their URL as the owner's lastBadUrl.
 */
package com.syratec;

final class Radio255535_TrackInfoItemCallback implements ShoutcastInfoTask.ItemCallback
{
    final Radio255535 owner;
    final AudioItem item;

    Radio255535_TrackInfoItemCallback(Radio255535 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result)
    {
        // Hands the lookup result to the activity together with the item captured at creation.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onResponse(String url, int errorCode)
    {
        // Only codes -3 and -1 keep the station address in lastBadUrl. Any other code leaves the
        // previous value.
        if (errorCode != -3 && errorCode != -1)
        {
            return;
        }
        // Each recorded URL replaces the previous one, so only one address is held at a time.
        owner.lastBadUrl = url;
    }
}
