package com.syratec;

final class Radio255535$15 implements ShoutcastInfoTask.ItemCallback
{
    final Radio255535 this$0;
    final AudioItem val$a;

    Radio255535$15(Radio255535 radio, AudioItem item)
    {
        this$0 = radio;
        val$a = item;
    }

    @Override
    public final void onResult(TrackResult trackresult)
    {
        // Hands the lookup result to the activity together with the item captured at creation.
        this$0.showTrackInfo(val$a, trackresult);
    }

    @Override
    public final void onResponse(String s, int i)
    {
        // Only codes -3 and -1 keep the raw text in lastHtml. Any other code leaves the previous
        // value.
        if (i != -3 && i != -1)
        {
            return;
        }
        this$0.lastHtml = s;
    }
}
