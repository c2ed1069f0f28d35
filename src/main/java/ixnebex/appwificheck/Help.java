/*
 * Shows the help layout and, when the launching intent carries the boolean extra "ShowBackMessage"
 * set to true, makes one more text view visible. MainActivity sets that extra when its
 * accessibility service is not enabled, while the help button sends no extras.
 */
package ixnebex.appwificheck;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

public class Help extends AppCompatActivity {
    ToastHandler Toaster;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        Toaster = new ToastHandler(this);
        Bundle extras = getIntent().getExtras();
        boolean showMessage = false;
        if(extras != null){
          showMessage = extras.getBoolean("ShowBackMessage");
        }
        if(showMessage){
            showBackMessage();
        }
    }
    public void showBackMessage(){
        TextView textView = (TextView) findViewById(R.id.textView14);
        textView.setVisibility(View.VISIBLE);
    }
}
