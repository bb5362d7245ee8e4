package com.mivorio.dev137436.app336974;

/**
 * What a loaded source can do.
 */
interface PlaybackCapabilities {
    enum Capability { SEEK_TO }

    boolean supports(Capability capability);
}
