package app.image;

import channels.MethodResult;

import java.util.ArrayList;
import java.util.List;

/** A MethodResult, as the host hands one in, that writes down each answer. */
class RecordingResult implements MethodResult {
    /**
     * Answers in call order, each the kind followed by its parts joined by spaces, so null prints
     * as "null".
     */
    final List<String> answers = new ArrayList<>();

    @Override
    public void success(Object result) {
        answers.add("success " + result);
    }

    @Override
    public void error(String code, String message, Object details) {
        answers.add("error " + code + " " + message + " " + details);
    }

    @Override
    public void notImplemented() {
        answers.add("notImplemented");
    }
}
