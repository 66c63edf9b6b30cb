// Stand-in for the Maketion card scanner SDK: the card service. There is no scanner service
// here, so an image fetch hands nothing back and touches no network.
package cn.maketion.uploadSdk;

public class MkxServer {

    /**
     * Does nothing: the callback is not called, because there is no image to give.
     */
    public void getCardImage(String cardUuid, MkxBackPicture callback) {
    }
}
