package veldenia.ambi.gateway.cloud;

class UploadImageResponse implements ResponseListener {
    final CreateUserAction action;

    UploadImageResponse(CreateUserAction action) {
        this.action = action;
    }

    /**
     * Passes the response, the action's user and its callback on to CloudConnector.handleLoginResponse.
     */
    @Override
    public void onResponse(int status, Object response) {
        action.connector.handleLoginResponse(response, action.user, action.callback);
    }
}
