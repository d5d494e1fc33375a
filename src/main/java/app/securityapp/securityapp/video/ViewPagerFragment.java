/*
 * Builds a ViewPager of camera pages from the application's camera list, where each page shows
 * one, four, nine or sixteen streams. onCreateView registers this fragment on the shared CSEDnet
 * application object and builds the first page set from the "split" argument. Other code holding
 * that reference can call changePage again to regroup the cameras. changePage empties the adapter,
 * creates one page fragment per group with its RTSP URLs in a Bundle, and then reattaches the
 * adapter.
 */
package app.securityapp.securityapp.video;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.securityapp.securityapp.CSEDnet;
import app.securityapp.securityapp.R;

public class ViewPagerFragment extends Fragment {
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private CSEDnet csednet;

    public ViewPagerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.viewpager, container, false);
        csednet = (CSEDnet) getActivity().getApplication();
        // Publishes this instance on the application object; onDestroyView clears it again.
        csednet.viewPagerFragment = this;
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
        // The arguments must contain "split". This call must come after the adapter and pager are
        // assigned, because changePage uses both.
        changePage(getArguments().getInt("split"));
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The identity check keeps a newer instance's registration from being cleared when an
        // older view is destroyed.
        if (csednet != null && csednet.viewPagerFragment == this) {
            csednet.viewPagerFragment = null;
        }
    }

    /**
     * Rebuilds the pager pages so that each page shows {@code split} camera streams.
     */
    public void changePage(int split) {
        int limit;
        // The limit comes from the page count before the old pages are removed. For example, 3 old
        // pages give a limit of 2, while 0 or 1 old page gives 1.
        limit = mSectionsPagerAdapter.getCount()>1?mSectionsPagerAdapter.getCount()-1:1;
        // The count is read once because each removal shrinks getCount. Each pass removes whatever
        // page is currently at index 0.
        int count = mSectionsPagerAdapter.getCount();
        for(int i=0; i<count; i++){
            mSectionsPagerAdapter.removeFragment(mSectionsPagerAdapter.getItem(0), 0);
        }
        mSectionsPagerAdapter.notifyDataSetChanged();
        mViewPager.setOffscreenPageLimit(limit);
        if(split==1){
            // Creates one page per camera, each holding only that camera's "rtsp" URL and titled
            // with its name.
            for (int i = 0; i < csednet.videoCameras.size(); i++) {
                Fragment fragment = new OneSplitFragment();
                Bundle bundle = new Bundle();
                bundle.putString("rtsp", csednet.videoCameras.get(i).getRtsp());
                fragment.setArguments(bundle);
                mSectionsPagerAdapter.addFragment(fragment, csednet.videoCameras.get(i).getName(), i);
            }
        } else if(split == 4){
            // The number of pages is the camera count divided by split, rounded up. For example,
            // 10 cameras at split 4 give ceil(2.5) = 3 pages, covering indices 0–3, 4–7 and 8–9.
            for (int i = 0; i < Math.ceil(csednet.videoCameras.size() / (double) split); i++) {
                Fragment fragment = new FourSplitFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("index", i);
                StringBuilder sb = new StringBuilder("");
                // Slots past the end of the list are skipped, so the last page may be partly
                // filled. URLs are keyed "rtsp_" plus the camera's channel, and the title joins
                // the names with no separator.
                for(int j = i*4; j<(i*4)+4; j++){
                    if(j<csednet.videoCameras.size()){
                        sb.append(csednet.videoCameras.get(j).getName());
                        bundle.putString("rtsp_"+csednet.videoCameras.get(j).getChannel(), csednet.videoCameras.get(j).getRtsp());
                    }
                }
                fragment.setArguments(bundle);
                mSectionsPagerAdapter.addFragment(fragment, sb.toString(), i);
            }
        } else if(split == 9){
            for (int i = 0; i < Math.ceil(csednet.videoCameras.size() / (double) split); i++) {
                Fragment fragment = new NineSplitFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("index", i);
                StringBuilder sb = new StringBuilder("");
                for(int j = i*9; j<(i*9)+9; j++){
                    if(j<csednet.videoCameras.size()){
                        sb.append(csednet.videoCameras.get(j).getName());
                        bundle.putString("rtsp_"+csednet.videoCameras.get(j).getChannel(), csednet.videoCameras.get(j).getRtsp());
                    }
                }
                fragment.setArguments(bundle);
                mSectionsPagerAdapter.addFragment(fragment, sb.toString(), i);
            }
        } else{
            for (int i = 0; i < Math.ceil(csednet.videoCameras.size() / (double) split); i++) {
                Fragment fragment = new SixteenSplitFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("index", i);
                StringBuilder sb = new StringBuilder("");
                for(int j = i*16; j<(i*16)+16; j++){
                    if(j<csednet.videoCameras.size()){
                        sb.append(csednet.videoCameras.get(j).getName());
                        bundle.putString("rtsp_"+csednet.videoCameras.get(j).getChannel(), csednet.videoCameras.get(j).getRtsp());
                    }
                }
                fragment.setArguments(bundle);
                mSectionsPagerAdapter.addFragment(fragment, sb.toString(), i);
            }
        }
        mViewPager.invalidate();
        // Setting the adapter after the refill makes the pager rebuild from the new page list.
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mSectionsPagerAdapter.notifyDataSetChanged();
    }
}
