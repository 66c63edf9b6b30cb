/*
 * Drives DBHelper by hand through the shared instance. TestInsert stores three sample messages and
 * logs what readMsg finds between "t" and "tt". TestUpdate marks the samples read through
 * updateMsgState and logs the same query again.
 */
package com.bribevan.db;

import android.content.Context;
import android.util.Log;

import com.bribevan.entity.UserMessage;

import java.util.List;

/**
 * Manual check, not a unit test: it writes to the real BribeVan.db and prints results to the log.
 */
public class DBHelperTest {
    private DBHelper dbHelper;
    private UserMessage[] msgs = {
            new UserMessage("t", "tt", "ttt", "tttt"),
            new UserMessage("a", "aa", "aaa", "aaaa", "aaaaa"),
            new UserMessage("b", "bb", "bbb", "bbbb", "bbbbb", "bbbbbb", true)
    };

    public DBHelperTest(Context context) {
        dbHelper = DBHelper.getInstance(context);
    }

    public void TestInsert() {
        dbHelper.insertMsg(msgs[0]);
        dbHelper.insertMsg(msgs[1]);
        dbHelper.insertMsg(msgs[2]);
        // From here the local list shadows the msgs field.
        List<UserMessage> msgs = dbHelper.readMsg("t", "tt");
        for (UserMessage msg : msgs) {
            Log.i("Message", msg.toString());
        }
    }

    public void TestUpdate() {
        msgs[0].setRead(true);
        dbHelper.updateMsgState(msgs[0]);
        msgs[1].setRead(true);
        dbHelper.updateMsgState(msgs[1]);
        // updateMsgState ignores this flag and still marks the row read; the row is found by the
        // sample's _ID.
        msgs[2].setRead(false);
        dbHelper.updateMsgState(msgs[2]);
        List<UserMessage> msgs = dbHelper.readMsg("t", "tt");
        for (UserMessage msg : msgs) {
            Log.i("Message", msg.toString());
        }
    }

    public void TestDelete() {

    }

    public void TestQeury() {

    }
}
