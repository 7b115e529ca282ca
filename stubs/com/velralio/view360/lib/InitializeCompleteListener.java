package com.velralio.view360.lib;

// Stand-in for the 360 viewer library's load listener (the OpenGL sphere views can't render on these machines).
public interface InitializeCompleteListener {
    void onProgress(int percentComplete);

    void onComplete();
}
