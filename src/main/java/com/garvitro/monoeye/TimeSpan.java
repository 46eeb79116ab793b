package com.garvitro.monoeye;

/**
 * Start and end timestamps with an active flag.
 */
public final class TimeSpan
    {
        /**
         * Plain mutable holder. Nothing here keeps startMs at or before endMs.
         */
        public long startMs;
        public long endMs;
        public boolean active;
    }
