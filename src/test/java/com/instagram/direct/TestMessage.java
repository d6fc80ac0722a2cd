package com.instagram.direct;

/** Test stand-in for a chat message: its kind, its text (kept twice, as the host does) and content. */
public class TestMessage {
    public enum Kind { TEXT, VOICE, MEDIA }

    public Kind kind;
    public String text, shownText;
    public Object content;

    public TestMessage(Kind kind, String text, Object content) {
        this.kind = kind;
        this.text = text;
        this.shownText = text;
        this.content = content;
    }
}
