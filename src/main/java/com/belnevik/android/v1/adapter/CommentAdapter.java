/*
 * Feeds a JSON array of comments to a list and may add one trailing row, which is a hint when the
 * total count is zero or a progress row while more comments remain. The constructor's comment_num
 * is that total and is compared with the loaded array length to decide whether the extra row
 * exists. getItem and getView both treat the index equal to the array length as that extra row.
 */
package com.belnevik.android.v1.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnevik.android.v1.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private JSONArray commentList;
	private int comment_num;

	public CommentAdapter(Context context, JSONArray commentList, int comment_num) {
		this.commentList = commentList;
		inflater = LayoutInflater.from(context);
		this.comment_num = comment_num;
	}

	@Override
	public int getCount() {
		// One extra trailing row is added when comment_num is 0, for the no-comment hint, or when
		// it is at least 10 and the array length differs from it. Example: comment_num 25 with 10
		// loaded gives 11 rows, and row 10 is the progress row.
		if(comment_num==0 || comment_num>=10) {
			if(comment_num!=0 && commentList.length()==comment_num) {
				return commentList.length();
			}
			return commentList.length() + 1;
		}
		return commentList.length();
	}

	@Override
	public Object getItem(int position) {
		// The index equal to the array length is the extra hint or progress row, so it has no JSON
		// item and null is returned. A JSONException for any other index also yields null.
		if(position!=this.commentList.length()) {
			try {
				return this.commentList.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// 没有评论时显示提示, 列表末尾显示进度条
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View list = null;
		// With a zero total the array is expected to be empty, so row 0 is the single extra row
		// and gets the hint text.
		if(position==0 && comment_num==0) {
			View noCommentView = inflater.inflate(R.layout.nodata, null);
			TextView nodata_text = (TextView) noCommentView.findViewById(R.id.nodata_text);
			nodata_text.setText("暂时还没有评论");
			list = noCommentView;
		} else if(position==this.commentList.length()) {
			View processView = inflater.inflate(R.layout.listprocess, null);
			list = processView;
		} else {
			try {
				JSONObject comment_json = (JSONObject) this.commentList.get(position);
				list = inflater.inflate(R.layout.commentlist, null);
				TextView user_name = (TextView) list.findViewById(R.id.user_name);
				TextView comment = (TextView) list.findViewById(R.id.comment);
				TextView comment_time = (TextView) list.findViewById(R.id.comment_time);
				ImageView star_1 = (ImageView) list.findViewById(R.id.start_1);
				ImageView star_2 = (ImageView) list.findViewById(R.id.start_2);
				ImageView star_3 = (ImageView) list.findViewById(R.id.start_3);
				ImageView star_4 = (ImageView) list.findViewById(R.id.start_4);
				ImageView star_5 = (ImageView) list.findViewById(R.id.start_5);
				user_name.setText(comment_json.getString("user_name")+"  说");
				comment.setText(comment_json.getString("comment"));
				comment_time.setText("发表于" + comment_json.getString("updated"));
				int rank = comment_json.getInt("score");
				// A score of 0 hides all five stars. Otherwise the first score stars switch to the
				// star_1 drawable and the rest keep the layout's image, so a score of 3 fills
				// stars one to three.
				if(rank==0) {
					star_1.setVisibility(View.GONE);
					star_2.setVisibility(View.GONE);
					star_3.setVisibility(View.GONE);
					star_4.setVisibility(View.GONE);
					star_5.setVisibility(View.GONE);
				} else {
					if(rank > 0)
						star_1.setImageResource(R.drawable.star_1);
					if(rank > 1)
						star_2.setImageResource(R.drawable.star_1);
					if(rank > 2)
						star_3.setImageResource(R.drawable.star_1);
					if(rank > 3)
						star_4.setImageResource(R.drawable.star_1);
					if(rank > 4)
						star_5.setImageResource(R.drawable.star_1);
				}
			} catch (JSONException e) {
				// A missing or mistyped field makes this row return null instead of a view.
				e.printStackTrace();
				list = null;
			}
		}

		return list;
	}

}
