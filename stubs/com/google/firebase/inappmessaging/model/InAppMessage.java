// Stand-in for Firebase In-App Messaging's message, which is not served here. The app reads
// nothing from it.
package com.google.firebase.inappmessaging.model;

public class InAppMessage {
}
