/*
 * Detail screen for installed games: after the shared setup, the play button launches the game
 * when its status is INSTALLED or NEW_UPDATE. The activity observes mObservable and re-checks the
 * button on each notification.
 */
package com.welberex.moregames.activities.information;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.welberex.core.entity.BaseGameInfo;
import com.welberex.moregames.R;
import com.welberex.moregames.utils.GamesListenerFactory;

import java.util.Observable;
import java.util.Observer;

public class InstalledGameInfoActivity extends BaseGameInfoActivity implements Observer {

	private static final String TAG = "INSTALLED_GAME_INFO_ACTIVITY";
    TextView customBtn;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "ON CREATE");
        setContentView(R.layout.game_info_installed);
        
        // Must follow setContentView, since initInfoActivity looks its views up by id.
        initInfoActivity();
        customBtn = (TextView) findViewById(R.id.playBtn);
        
        mObservable.addObserver(this);
        
        setCustomBtn();
	    
	    TextView title = (TextView) findViewById(R.id.activity_title);
    
	    title.setText("");
        
    }
    
    private void setCustomBtn() {
    	// For any other status the button keeps its layout text and has no listener set here.
    	if (mGame.getStatus() == BaseGameInfo.GameStatus.INSTALLED || 
    			mGame.getStatus() == BaseGameInfo.GameStatus.NEW_UPDATE) {
        	customBtn.setText(R.string.play);
		    customBtn.setOnClickListener(GamesListenerFactory.getPlayBtnClickListener(this, mGame));
        }
    }

	@Override
	public void update(Observable observable, Object data) {
		setCustomBtn();
	}  

}
