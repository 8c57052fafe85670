/*
 * Persists one comment as a row of the Comments table. The row links a comment id to string user
 * and media ids and stores the text and insert time. The owning account's type and id are indexed.
 */
package com.library.socialaccounts.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

@Table(name = "Comments")
public class Comment extends Model {
	@Column(name = "CommentId")
	public String commentId;
	@Column(name = "UserId")
	public String userId;
	@Column(name = "MediaId")
	public String mediaId;
	@Column(name = "Text")
	public String text;

	@Column(name = "DateInserted")
	public Date dateInserted;
	@Column(name = "AccountType", index = true)
	public String accountType;
	@Column(name = "AccountId", index = true)
	public String accountId;
}
