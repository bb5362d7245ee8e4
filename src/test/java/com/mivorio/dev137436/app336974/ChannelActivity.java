package com.mivorio.dev137436.app336974;

/**
 * The README's example: a channel's videos, the feed's URL given as the starting intent's data.
 */
public class ChannelActivity extends YouTubeActivityBase {
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getFeedUrl() {
        return getIntent().getDataString();
    }

    @Override
    protected FeedAdapter createAdapter() {
        return new FeedAdapter(this);
    }

    @Override
    protected void clearFeed() {
        adapter.swapCursor(null);
    }

    @Override
    protected void onRefreshDone() {
    }
}
