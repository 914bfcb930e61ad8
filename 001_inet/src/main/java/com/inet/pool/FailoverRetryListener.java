package com.inet.pool;

/**
 * A FailoverListener that sleeps between connect retries and stops retrying
 * after a timeout.
 * 
 */
final class FailoverRetryListener implements FailoverListener {

    /**
     * seconds after the start of the retries after which retrying stops, 0 for no limit
     */
    private int timeoutSeconds = 0;
    
    /**
     * time the retries started
     */
    private long lastEventTime = 0;
    
    /**
     * time to sleep in Milliseconds
     */
    private int sleepMillis = 0;
    
    /**
     * Creates a new retry instance with the functionality to sleep if not
     * successfully and a timeout if the retries last too long.
     * 
     * @param timeoutSeconds seconds after the start of the retries after which retrying stops, 0 for no limit
     * @param sleepMillis time to sleep in Milliseconds
     */
    FailoverRetryListener(int timeoutSeconds, int sleepMillis){
        this.timeoutSeconds = timeoutSeconds;
        this.sleepMillis = sleepMillis;
    }
    
    /**
     * {@inheritDoc}
     */
    public final boolean handleFailoverEvent( FailoverEvent failoverEvent ) {
        // FO_BEGIN records the time the timeout counts from. FO_END always continues. FO_ERROR
        // decides whether to retry. Any other type falls through and continues.
        switch ( failoverEvent.getEventType() ) {
            case FailoverEvent.FO_BEGIN:
                lastEventTime = System.currentTimeMillis();
                return true;
            case FailoverEvent.FO_END:
                return true;
            case FailoverEvent.FO_ERROR:
                // timeout exceeded stop Retry
                if( timeoutSeconds != 0 && (System.currentTimeMillis() - lastEventTime)/1000 >= timeoutSeconds ) {
                    return false;
                }
                // retry at the next call to connect
                if( sleepMillis > 0 ){
                    try {
                        // An interrupt is swallowed, which clears the thread's interrupt flag, and
                        // the retry still goes ahead.
                        Thread.sleep( sleepMillis );
                    } catch(InterruptedException e) {
                        // ignore
                    }
                }
                return true;
        }
        return true;
    }
    
}
