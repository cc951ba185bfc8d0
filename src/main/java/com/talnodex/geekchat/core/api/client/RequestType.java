/*
 * Each value gives a request's HTTP method and a path relative to the API host. APIClient fills
 * the path's %s from the request's path ids. Each value also gives the parser that builds its
 * reply. GET sends parameters as a query string, while POST and PUT send a JSON body.
 */
package com.talnodex.geekchat.core.api.client;

import com.talnodex.geekchat.core.api.model.response.Community;
import com.talnodex.geekchat.core.api.model.response.Group;
import com.talnodex.geekchat.core.api.model.response.MainUser;
import com.talnodex.geekchat.core.api.model.response.Message;
import com.talnodex.geekchat.core.api.model.response.Response;
import com.talnodex.geekchat.core.api.model.response.ResponseList;
import com.talnodex.geekchat.core.api.model.response.SwagContent;
import com.talnodex.geekchat.core.api.model.response.UserSwagContent;

/**
 * Each request of the chat core's API: its method, its path (path ids fill the %s) and the model
 * its reply is parsed into.
 */
public enum RequestType {
    GetCommunity("GET", "community", Community.PARSER),
    PutUser("POST", "users", MainUser.PARSER),
    /**
     * Needs one path id; with none String.format throws, and an id "7" gives alt_groups/7.
     */
    GetAltGroup("GET", "alt_groups/%s", Group.PARSER),
    PutGroup("POST", "groups", Group.PARSER),
    UpdateDeviceSettings("PUT", "device_settings", Response.PARSER),
    GetSwags("GET", "swags", ResponseList.parser(SwagContent.PARSER)),
    /**
     * GetSwags, GetUserSwags and GetMessages wrap their item parser in ResponseList.parser.
     */
    GetUserSwags("GET", "users/%s/swags", ResponseList.parser(UserSwagContent.PARSER)),
    AddUserSwag("POST", "users/%s/swags", UserSwagContent.PARSER),
    PutMessage("POST", "groups/%s/messages", Message.PARSER),
    GetMessages("GET", "groups/%s/messages", ResponseList.parser(Message.PARSER));

    final String method;
    final String path;
    final Response.Parser<? extends Response> parser;

    RequestType(String method, String path, Response.Parser<? extends Response> parser) {
        this.method = method;
        this.path = path;
        this.parser = parser;
    }
}
