/*
 * Fragment that inflates the app-store-not-supported layout without attaching it, so the fragment
 * manager adds it to the container.
 */
package com.syverio.android.mobi.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syverio.android.mobi.R;

public class AppStoreNotSupportedFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState)
  {
      return inflater.inflate(R.layout.fragment_app_store_not_supported, container, false);
  }
}
