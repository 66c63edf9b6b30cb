// Stand-in for the Maketion card scanner SDK: the callback that receives a card image file.
package cn.maketion.uploadSdk;

import java.io.File;

public interface MkxBackPicture {

    void onBack(File file);
}
