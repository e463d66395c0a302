// Stand-in for Samsung Apps in-app purchase (Plasma) item data
// (com.samsungapps.plasma.ItemInformation), which cannot be had here. The code reads no member.
package com.samsungapps.plasma;

public class ItemInformation {
}
