package com.instagram.common.session;

/** Test stand-in for the host's session class (HostChat.UserSession extends it). */
public class UserSession {}
