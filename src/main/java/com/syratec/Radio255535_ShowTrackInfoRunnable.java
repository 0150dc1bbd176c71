package com.syratec;

final class Radio255535$17
    implements Runnable
{
    final Radio255535 this$0;
    final AudioItem val$a;

    Radio255535$17(Radio255535 radio, AudioItem item)
    {
        this$0 = radio;
        val$a = item;
    }

    @Override
    public final void run()
    {
        // Shows the info dialog with only the item's own title and description. The looked-up
        // fields are blank.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        // Here the dialog is prepared before the fields are filled, and refreshTrackInfo runs
        // afterwards.
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.refreshTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
