package com.raltevex.activity;

import android.os.Bundle;
import android.view.Menu;

import app.groups.NewGroupFragment;

import com.raltevex.cbip.R;

import java.util.HashMap;

public class NewGroupActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.base_activity_with_container);

        this.getActionBar().setDisplayHomeAsUpEnabled(true);

        // Only on first creation; after recreation the fragment manager restores the fragment
        // itself.
        if (savedInstanceState == null)
        {
            // The form reads its fields from the arguments: empty ones give a new group.
            NewGroupFragment fragment = new NewGroupFragment();
            Bundle args = new Bundle();
            CreateGroupActivity.writeSubAdmins(args, new HashMap<Long, Boolean>());
            fragment.setArguments(args);
            this.getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragmentContainer, fragment,
                            "newgroupfragment")
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Adds the shared confirm item to this screen's action bar.
        this.getMenuInflater().inflate(R.menu.generic_confirm_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
