/*
 * Observable, serializable state for one chat between two users. It holds both user ids, the other
 * user's language, username and photo filename, a list of shared image URIs, and the list of
 * messages. The photo helpers scan the messages for type "photo" and keep those sent by one user's
 * id, turning each message value into a ".jpg" filename. getConversationClone returns an
 * independent copy of the messages through a Java serialization round trip.
 */
package com.drasario.models;

import android.net.Uri;


import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class ConversationModel extends SimpleObservable implements Serializable
{
	//region conversation metadata
	private ArrayList<Uri> sharedImageUris;

	private int thisBoyId;
	private int thatBoyId;
	private String thatBoyLanguage;
	private String usernameThatBoy;
	private String photoFilenameThatBoy;
	//endregion

	//region conversation data
	private ArrayList<Message> conversation;
	//endregion

	//region constructor
	public ConversationModel()
	{
		// Only the message list is created up front, so getConversation returns an empty list, not
		// null, until setConversation replaces it.
		this.conversation = new ArrayList<Message>();
	}
	//endregion

	//region getters and setters
	public ArrayList<Uri> getSharedImageUris() {
		return sharedImageUris;
	}

	public void setSharedImageUris(ArrayList<Uri> sharedImageUris) {
		this.sharedImageUris = sharedImageUris;
	}

	public int getThisBoyId()
	{
		return thisBoyId;
	}

	public void setThisBoyId(int thisBoyId)
	{
		this.thisBoyId = thisBoyId;
	}

	public int getThatBoyId()
	{
		return thatBoyId;
	}

	public void setThatBoyId(int thatBoyId)
	{
		this.thatBoyId = thatBoyId;
	}

	public String getThatBoyLanguage()
	{
		return thatBoyLanguage;
	}

	public void setThatBoyLanguage(String thatBoyLanguage)
	{
		this.thatBoyLanguage = thatBoyLanguage;
	}

	public String getUsernameThatBoy()
	{
		return usernameThatBoy;
	}

	public void setUsernameThatBoy(String usernameThatBoy)
	{
		this.usernameThatBoy = usernameThatBoy;
	}

	public String getPhotoFilenameThatBoy()
	{
		return photoFilenameThatBoy;
	}

	public void setPhotoFilenameThatBoy(String photoFilenameThatBoy)
	{
		this.photoFilenameThatBoy = photoFilenameThatBoy;
	}

	/**
	 * Returns the model's own list, so changes made through it change the model.
	 */
	public ArrayList<Message> getConversation()
	{
		return conversation;
	}

	public ArrayList<Message> getConversationClone()
	{
		// The copy shares no objects with the model. It is null if any element fails to serialize.
		return (ArrayList<Message>)deepClone(conversation);
	}

	public void setConversation(ArrayList<Message> conversation)
	{
		this.conversation = conversation;
	}
	//endregion

	//region photos
	public ArrayList<String> getPhotoFilenamesOtherUser()
	{
		ArrayList<String> photoFilenames = new ArrayList<String>();
		for (Message message : this.conversation)
		{
			// Type matching ignores case. For example, a message of type "Photo" with value "abc"
			// sent by thatBoyId adds "abc.jpg".
			if (message.getType().equalsIgnoreCase("photo") && (message.getBoyFromId() == this.getThatBoyId()))
			{
				// Filenames keep conversation order, and duplicates are not removed.
				photoFilenames.add(message.getValue() + ".jpg");
			}
		}
		return photoFilenames;
	}

	public ArrayList<String> getPhotoFilenamesThisUser()
	{
		ArrayList<String> photoFilenames = new ArrayList<String>();
		for (Message message : this.conversation)
		{
			// Same filter as the method above, but matching this user's id.
			if (message.getType().equalsIgnoreCase("photo") && (message.getBoyFromId() == this.getThisBoyId()))
			{
				photoFilenames.add(message.getValue() + ".jpg");
			}
		}
		return photoFilenames;
	}
	//endregion

	//region static helper for cloning
	static private Object deepClone(Object object)
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			// The whole object graph is written to a memory buffer and read back, which creates
			// fresh copies of every reachable object. Any failure is printed, and null is
			// returned.
			oos.writeObject(object);
			ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
			ObjectInputStream ois = new ObjectInputStream(bais);
			return ois.readObject();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	//endregion
}
