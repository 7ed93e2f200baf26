package com.caldelor.freemusic2019;

import android.widget.Toast;

// Referenced classes of package com.caldelor.freemusic2019:
//            Radio251131

final class Radio251131_ShowTrackInfoErrorTask 
	implements Runnable
{

	final Radio251131 this$0;

	Radio251131_ShowTrackInfoErrorTask(Radio251131 radio251131)
	{
		this$0 = radio251131;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
