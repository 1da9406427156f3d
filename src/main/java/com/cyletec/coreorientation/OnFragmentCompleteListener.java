package com.cyletec.coreorientation;

/**
 * This interface must be implemented by activities that contain this
 * fragment to allow an interaction in this fragment to be communicated
 * to the activity and potentially other fragments contained in that
 * activity.
 */
public interface OnFragmentCompleteListener {
    /**
     * fragmentId is the sender's layout id, action an R.integer id, data an optional payload or
     * null.
     */
    void OnFragmentComplete(int fragmentId, int action, Object data);
}
