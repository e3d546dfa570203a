/*
 * Binds a list of chat entities to chat rows, choosing an outgoing or incoming layout from
 * getIssend. It renders each message as one of five kinds: an inline image tag, a local image
 * thumbnail, a voice clip, a robot message with clickable action links, or plain text with
 * emoticons and links. One shared MediaPlayer plays voice files. The playingAnimator field records
 * which row's icon is animating, so a second tap either stops playback or switches it to another
 * row. Row clicks, resend dialogs and robot links call back into KFChatActivity by casting
 * context, so the adapter only works when context is that activity.
 */
package com.zaltetro.lib.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.text.util.Linkify.TransformFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaltetro.imageloader.ImageLoader;
import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.utils.KFConstants;
import com.zaltetro.lib.utils.KFExpressionUtil;
import com.zaltetro.lib.utils.KFFileUtils;
import com.zaltetro.lib.utils.KFImageUtils;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.utils.KFUtils;
import com.zaltetro.lib.xmpp.XmppTag;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatMessageAdapter extends BaseAdapter implements
		OnErrorListener {

	/**
	 * Passed as the user id to every KFAPIs call made from robot action links.
	 */
	private String userId = "";
	private Context context;
	private List<KFChatEntity> messages;
	private LayoutInflater inflater;
	/**
	 * Shared by all rows and created in the constructor; playVoice builds a new one if
	 * releaseMediaPlayer has set this to null.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Animator of the voice row that is playing now, or null when nothing plays. It is cleared on
	 * completion, on a failure inside playVoice, and when the same voice view is tapped again.
	 */
	private VoiceAnimator playingAnimator;
	/**
	 * Avatar URL for incoming rows. When null, incoming rows fall back to a per-agent avatar from
	 * settings or a built-in drawable.
	 */
	private String fromAvatar;
    /**
     * Avatar URL for outgoing rows; a null or blank value leaves the header image as it was.
     */
    private String toAvatar;
    private KFSettingsManager settingsManager;

	public ChatMessageAdapter(Context context, String userId,
                              ArrayList<KFChatEntity> messages,
                              String fromAvatar,
                              String toAvatar) {
		super();
		this.context = context;
		this.userId = userId;
		this.messages = messages;
		this.fromAvatar = fromAvatar;
        this.toAvatar = toAvatar;
		this.inflater = LayoutInflater.from(context);
		
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnErrorListener(this);

        this.settingsManager = KFSettingsManager.getSettingsManager(context);
	}

	/**
	 * Animates a voice TextView by swapping its compound drawable once a second. Incoming rows use
	 * the left side and "chatfrom" drawables; outgoing rows use the right side and "chatto"
	 * drawables.
	 */
	private final class VoiceAnimator implements Runnable {
		private TextView textView;
		private Boolean isOutgoing = false;
		/**
		 * Selects one of three frames as frameIndex % 3 + 1. Starting at 1, as the click handler
		 * does, the frames run f2, f3, f1, f2 and so on.
		 */
		private int frameIndex = 0;
		
		public TextView getTextView() {
			return textView;
		}
		
		VoiceAnimator(TextView textView, Boolean isOutgoing, int frameIndex) {
			this.textView = textView;
			this.isOutgoing = isOutgoing;
			this.frameIndex = frameIndex;
		}

		/**
		 * Drops any pending run first so the frame loop cannot restore an animated frame after the
		 * static icon is set.
		 */
		public void stopAnimation() {
			textView.removeCallbacks(this);
			
			if(!isOutgoing) {
				textView.setCompoundDrawablesWithIntrinsicBounds(
						KFResUtil.getResofR(context).getDrawable("zaltetro_chatfrom_voice_playing"), 0, 0, 0);
			} else {
				textView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						 KFResUtil.getResofR(context).getDrawable("zaltetro_chatto_voice_playing"), 0);
			}
		}
		
		@Override
		public void run() {
			if(!isOutgoing) {
				textView.setCompoundDrawablesWithIntrinsicBounds(
						KFResUtil.getResofR(context).getDrawable("zaltetro_chatfrom_voice_playing_f" + ((frameIndex++) % 3 + 1)), 0, 0, 0);
			} else {
				textView.setCompoundDrawablesWithIntrinsicBounds(0,
						0,
						 KFResUtil.getResofR(context).getDrawable("zaltetro_chatto_voice_playing_f" + ((frameIndex++) % 3 + 1)), 0);
			}

			// Reschedules itself on the view, so the loop only ends when stopAnimation removes the
			// callback.
			textView.postDelayed(this, 1000);
		}
		
	}
	
	/**
	 * Plays a file asynchronously. The player is reset and given the path, and prepareAsync
	 * returns at once; onPrepared then starts playback and installs the completion handler that
	 * stops the row animation. Any exception thrown during setup stops the animation and clears
	 * playingAnimator.
	 */
	private void playVoice(String filePath) {
		try 
	    {		
	        // Null only after releaseMediaPlayer, so playback keeps working if a row is tapped
	        // after release.
	        if (mediaPlayer == null) {
	        	mediaPlayer = new MediaPlayer();
	        	mediaPlayer.setOnErrorListener(this);
	        }

	        if(mediaPlayer.isPlaying())
	        	mediaPlayer.stop();
	        
	        // reset returns the player to the idle state that MediaPlayer requires before
	        // setDataSource, whatever it was doing before.
	        mediaPlayer.reset();
	        mediaPlayer.setDataSource(filePath);
	        mediaPlayer.setOnPreparedListener(new OnPreparedListener(){
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
					
					// The completion handler stops only the animator current when playback ends,
					// which may belong to a newer tap than the one that started it.
					mp.setOnCompletionListener(new OnCompletionListener() {
						
						@Override
						public void onCompletion(MediaPlayer mp) {
							if (playingAnimator != null)
								playingAnimator.stopAnimation();
							playingAnimator = null;
						}
					});
				}});
	        mediaPlayer.prepareAsync();
	    }
		catch(Exception ex)
		{
			ex.printStackTrace();
			if (playingAnimator != null)
				playingAnimator.stopAnimation();
			playingAnimator = null;
		}
	}

	/**
	 * Releases the voice player. KFChatActivity calls it from onDestroy.
	 */
	public void releaseMediaPlayer() {
		// The activity's onDestroy is the expected caller. A later playVoice builds a fresh
		// player.
		mediaPlayer.release();
		mediaPlayer = null;
	}
	
	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
	    KFChatEntity entity = messages.get(position);
	    // Outgoing messages (issend 1) get view type 1 and all others type 0. Together with
	    // getViewTypeCount returning 2, this keeps a recycled convertView on the same layout as
	    // the new row.
	    return entity.getIssend() == 1 ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final KFChatEntity entity = messages.get(position);
		// The previous message is used only to decide whether this row shows a timestamp.
		KFChatEntity formerEntity = null;
		if(position > 0) {
			formerEntity = messages.get(position -1);
		} 
		final boolean isOutgoing = (entity.getIssend() == 1); 
		
		ViewHolder viewHolder = null;
		// Views and the error-icon listener are set up once per inflated row. Everything after
		// this block is rebound on each call because recycled rows change position.
		if(convertView == null) {
			if(isOutgoing){
				convertView = inflater.inflate(KFResUtil.getResofR(context).getLayout("zaltetro_message_toitem"), null);
			} else {
				convertView = inflater.inflate(KFResUtil.getResofR(context).getLayout("zaltetro_message_fromitem"), null);
			}
			
			viewHolder = new ViewHolder();
			viewHolder.headerView = (ImageView) convertView.findViewById(KFResUtil.getResofR(context).getId("zaltetro_message_item_header"));
			viewHolder.timestampView = (TextView) convertView.findViewById(KFResUtil.getResofR(context).getId("zaltetro_message_item_timestamp_textview"));
			viewHolder.contentView = (TextView) convertView.findViewById(KFResUtil.getResofR(context).getId("zaltetro_message_item_content"));
			// Caps the bubble text width at the screen width minus 150 pixels.
			viewHolder.contentView.setMaxWidth(KFUtils.getScreenWidth(context) - 150);
			viewHolder.imageView = (ImageView) convertView.findViewById(KFResUtil.getResofR(context).getId("zaltetro_message_item_content_image"));
			viewHolder.voiceView = (TextView) convertView.findViewById(KFResUtil.getResofR(context).getId("zaltetro_message_item_content_voice"));
			viewHolder.voiceLengthView = (TextView) convertView.findViewById(KFResUtil.getResofR(context).getId("zaltetro_message_item_voice_length"));
			viewHolder.isSend = isOutgoing;
			
			if(isOutgoing) {
				viewHolder.sendProgress = (ProgressBar) convertView.findViewById(KFResUtil.getResofR(context).getId("zaltetro_message_item_send_progress"));
                viewHolder.sendErrorView = (ImageView) convertView.findViewById(KFResUtil.getResofR(context).getId("zaltetro_message_item_send_error"));
				// After confirmation, resends through KFChatActivity with the message's own id,
				// session id and type. The listener is attached only when the row view is created,
				// so it reads the message the row shows now from the icon's tag.
				viewHolder.sendErrorView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						final KFChatEntity failed = (KFChatEntity) v.getTag();
						AlertDialog alertDialog = new AlertDialog.Builder(context)
						.setMessage(KFResUtil.getResofR(context).getString("zaltetro_robot_route_human_service"))
						.setPositiveButton(KFResUtil.getResofR(context).getString("zaltetro_ok"), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								((KFChatActivity)context).sendMessage(failed.getContent(), failed.getMsgid(), 
										failed.getSessionid(), failed.getType());
							}
						}).setNegativeButton(KFResUtil.getResofR(context).getString("zaltetro_cancel"), null)
						.create();
						
						alertDialog.show();
					}
				});
			} else {
				viewHolder.agentNicknameView = (TextView) convertView.findViewById(KFResUtil.getResofR(context).getId("zaltetro_message_item_agentnickname"));
			}
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The first row always shows its time. Later rows show it only when KFUtils.showTime
		// accepts the gap from the previous message.
		if(formerEntity != null) {
			if (KFUtils.showTime(entity.getTimestamp(), formerEntity.getTimestamp())){
				viewHolder.timestampView.setVisibility(View.VISIBLE);
				viewHolder.timestampView.setText(KFUtils.friendlyTime(entity.getTimestamp(), context));
			} else  {
				viewHolder.timestampView.setVisibility(View.GONE);
			}
		} else {
			viewHolder.timestampView.setVisibility(View.VISIBLE);
			viewHolder.timestampView.setText(KFUtils.friendlyTime(entity.getTimestamp(), context));
		}
		
		// set onclick
		viewHolder.contentView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Content ending in an image extension is treated as a local file path and opened
				// full size only if the file exists.
				if (entity.getContent().endsWith(".jpg") || entity.getContent().endsWith(".jpeg") 
						|| entity.getContent().endsWith(".png") || entity.getContent().endsWith(".bmp") || entity.getContent().endsWith(".gif")) {
					File file = new File(entity.getContent());
					if (file.exists())
						KFFileUtils.viewLargeImage(file, context);
				}
				
				KFUtils.showSysSoftKeybord(context, false);
				((KFChatActivity)context).bottomPanel.setVisibility(View.GONE);
				((KFChatActivity)context).extraPanel.setVisibility(View.GONE);
			}
		});
		
		viewHolder.imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				File file = new File(entity.getContent());
                // Inline image content drops its first 10 and last 2 characters. For content
                // shaped like <img src="a.png"> that leaves a.png. The URL is then resolved to the
                // ImageLoader's cached file.
                if (entity.getContent().startsWith("<img")) {
                    String imageurl = entity.getContent()
                            .substring(10, entity.getContent().length() - 2).trim();
                    file = ImageLoader.getInstance(context).getCachedFile(imageurl);
                }
				if (file.exists())
					KFFileUtils.viewLargeImage(file, context);
				else
					KFLog.d("imageFile not exist");

				KFUtils.showSysSoftKeybord(context, false);
				((KFChatActivity)context).bottomPanel.setVisibility(View.GONE);
				((KFChatActivity)context).extraPanel.setVisibility(View.GONE);
			}
		});

		viewHolder.voiceView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Voice taps have three cases. With nothing playing, a new animator starts.
				// Tapping the playing view again stops both the animation and the player and
				// returns without replaying. Tapping a different view moves the animation to it,
				// and playVoice then stops the old clip.
				if (entity.getContent().endsWith(".amr") || entity.getContent().endsWith(".wav")) {
					if(playingAnimator == null) {
						playingAnimator = new VoiceAnimator((TextView)v, isOutgoing, 1);
						// The first frame appears after 500 ms, then once a second from run.
						v.postDelayed(playingAnimator, 500);
					} else {
						if (playingAnimator.getTextView().equals(v)) {
							playingAnimator.stopAnimation();
							mediaPlayer.stop();
							playingAnimator = null;
							return;
						} else {
							playingAnimator.stopAnimation();
							playingAnimator = new VoiceAnimator((TextView)v, isOutgoing, 1);
							v.postDelayed(playingAnimator, 500);
						}
					}
					
					playVoice(entity.getContent());
				}

				KFUtils.showSysSoftKeybord(context, false);
				((KFChatActivity)context).bottomPanel.setVisibility(View.GONE);
				((KFChatActivity)context).extraPanel.setVisibility(View.GONE);
			}
		});

		viewHolder.contentView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// Returning false leaves the long press unconsumed, so it is passed on to other
				// handlers.
				return false;
			}
		});
		
		viewHolder.voiceView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				return false;
			}
		});
		
		viewHolder.headerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});

        // A non-blank fromAvatar is used for incoming rows and a non-blank toAvatar for outgoing
        // rows.
        if(!isOutgoing && (fromAvatar != null) && (fromAvatar.trim().length() > 0)) {
            ImageLoader.getInstance(context).displayImage(
                    fromAvatar,
                    viewHolder.headerView,
                    false);
        }
        else if (isOutgoing && (toAvatar != null) && (toAvatar.trim().length() > 0)) {
            ImageLoader.getInstance(context).displayImage(
                    toAvatar,
                    viewHolder.headerView,
                    false);
        }

        // Incoming rows without fromAvatar load the agent's avatar from settings. Rows from the
        // robot agent get the built-in female icon instead.
        if(!(isOutgoing) && !(entity.getAgentname().equals(KFConstants.ZALTETRO_ROBOT_NAME)) && (fromAvatar == null))
        {
            ImageLoader.getInstance(context).displayImage(
                    settingsManager.getAgentavatar(entity.getAgentname()),
                    viewHolder.headerView,
                    false);
        }
		else if(!(isOutgoing) && (fromAvatar == null)) {
			viewHolder.headerView.setImageResource(KFResUtil.getResofR(context).getDrawable("zaltetro_ic_sex_female"));
		}

		// Clears what a recycled row showed for its previous message. The robot branch below
		// appends to this empty text instead of replacing it.
		viewHolder.contentView.setText("");
		viewHolder.contentView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		viewHolder.imageView.setImageResource(KFResUtil.getResofR(context).getDrawable("zaltetro_favoritespic_pic"));
		viewHolder.voiceLengthView.setText("");
		
		if(!(isOutgoing)) {
			viewHolder.agentNicknameView.setText("");
			viewHolder.agentNicknameView.setText(settingsManager.getAgentnickname(entity.getAgentname()));
		}

		viewHolder.contentView.setVisibility(View.VISIBLE);

		// Tags the error icon with this row's message, which the click listener set at inflation
		// reads back when resending.
		if(isOutgoing)
			viewHolder.sendErrorView.setTag(entity);
		// Send status 1 shows the progress bar, 2 hides both indicators and 3 shows the error
		// icon. Any other value keeps whatever a recycled row showed before.
		if(isOutgoing && entity.getSendstatus() == 1) {
			viewHolder.sendProgress.setVisibility(View.VISIBLE);
			viewHolder.sendErrorView.setVisibility(View.GONE);
		}
		else if(isOutgoing && entity.getSendstatus() == 2) {
			viewHolder.sendProgress.setVisibility(View.GONE);
			viewHolder.sendErrorView.setVisibility(View.GONE);
		}
		else if(isOutgoing && entity.getSendstatus() == 3) {
			viewHolder.sendProgress.setVisibility(View.GONE);
			viewHolder.sendErrorView.setVisibility(View.VISIBLE);
		}
		
		// Media views start hidden; each content branch below shows only the views it needs.
		viewHolder.imageView.setVisibility(View.GONE);
		viewHolder.voiceView.setVisibility(View.GONE);
		viewHolder.voiceLengthView.setVisibility(View.GONE);

		
		// Branch order matters: the <img prefix is checked before file extensions, then voice,
		// then the robot prefix, and anything else is rendered as text.
		if (entity.getContent().startsWith("<img")) {
		    viewHolder.contentView.setVisibility(View.GONE);

		    viewHolder.imageView.setVisibility(View.VISIBLE);
			String imageurl = entity.getContent().substring(10, entity.getContent().length() - 2).trim();
			ImageLoader.getInstance(context).displayImage(imageurl, viewHolder.imageView, false);
		}
		else if (entity.getContent().endsWith(".jpg") || entity.getContent().endsWith(".jpeg") || 
				entity.getContent().endsWith(".png") || entity.getContent().endsWith(".bmp") || entity.getContent().endsWith(".gif")) {
			
		    // A local image is shown as an ImageSpan over a single space in the text view, not in
		    // imageView.
		    Bitmap bitmap = KFImageUtils.loadImgThumbnail(entity.getContent(), context);
		    ImageSpan imgSpan = new ImageSpan(context, bitmap);
		    SpannableString spanString = new SpannableString(" ");
		    spanString.setSpan(imgSpan, spanString.length() - 1, spanString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		    viewHolder.contentView.setText(spanString);

			viewHolder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
		}
		else if (entity.getContent().endsWith(".amr") || entity.getContent().endsWith(".wav")) {
			viewHolder.contentView.setVisibility(View.GONE);
			
			// Voice rows hide the progress bar whatever their send status.
			if(isOutgoing)
				viewHolder.sendProgress.setVisibility(View.GONE);
			
			viewHolder.voiceView.setVisibility(View.VISIBLE);
			viewHolder.voiceLengthView.setVisibility(View.VISIBLE);
			
			if(!(isOutgoing)) {
				viewHolder.voiceView.setCompoundDrawablesWithIntrinsicBounds(
						KFResUtil.getResofR(context).getDrawable("zaltetro_chatfrom_voice_playing"), 0, 0, 0);
				if(entity.getVoicelength() != null) {
					// Bubble width is seconds × 40 pixels, capped at 300. A length of "5" gives
					// 200 and "10" gives 300. parseInt throws on a non-numeric length.
					int voiceWidth = (Integer.parseInt(entity.getVoicelength()) * 40) > 300 ? 
							300 : (Integer.parseInt(entity.getVoicelength()) * 40);
					viewHolder.voiceView.setWidth(voiceWidth);
					viewHolder.voiceLengthView.setText(entity.getVoicelength() + "\"");
				}
			} else {
				viewHolder.voiceView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						KFResUtil.getResofR(context).getDrawable("zaltetro_chatto_voice_playing"), 0);
				if(entity.getVoicelength() != null) {
					// Same width rule as the incoming branch, written with the comparison
					// reversed.
					int voiceWidth = (Integer.parseInt(entity.getVoicelength()) * 40) <=  300 ? 
							(Integer.parseInt(entity.getVoicelength()) * 40) : 300;
					viewHolder.voiceView.setWidth(voiceWidth);
					viewHolder.voiceLengthView.setText(entity.getVoicelength() + "\"");
				}
			}
		} 
		else if(entity.getContent().startsWith("robot_message:")) {
			// Each match of digits, a colon and following text becomes a link whose action code is
			// the digits and whose label is the text after the first colon. Text before each match
			// is appended as plain text. For example, "Choose 02:Human" yields "Choose " followed
			// by a link "Human" with code 02. Because the character class includes spaces, digits
			// and colons, "01:A 02:B" forms a single match with code 01 and label "A 02:B".
			String robot_message = entity.getContent().substring("robot_message:".length());
			
			Boolean isExist = false;
			
			Matcher urlmatcher = Pattern.compile("[0-9]+:[0-9A-Za-z:/[-]_#[?][(),\"\"][\u201c\u201d\uff08\uff09\uff0c\u3001\u3002\uff1f][ ][=][.][&][\\u4e00-\\u9fa5]]*").matcher(robot_message);
			int end = 0;
			while(urlmatcher.find()) {
				isExist = true;
				viewHolder.contentView.append(robot_message.substring(end, urlmatcher.start()));
				String matchedstr = robot_message.substring(urlmatcher.start(), urlmatcher.end());

                String actionCode = matchedstr.split(":")[0];
                String label = matchedstr.substring(actionCode.length() + 1);
                ClickableLinkSpan clickableLinkSpan = new ClickableLinkSpan(actionCode, label);
				SpannableString spannableString = new SpannableString(label);
				// 设置部分文字点击事件
				spannableString.setSpan(clickableLinkSpan, 0, label.length(),
						Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				
				viewHolder.contentView.append(spannableString);
				
				end = urlmatcher.end();
			}
			if(!isExist) // 如果不包含网址，直接赋值
				viewHolder.contentView.setText(robot_message);
			// 设置TextView可点击
			viewHolder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
		}
		else {
			// Text goes through CNtoFace, then the codes zaltetro_f000 to zaltetro_f105 become
			// images. If that throws, the row keeps the empty text set above.
			String content = KFExpressionUtil.CNtoFace(context, entity.getContent()); 
		    try {
		        SpannableString spannableString = KFExpressionUtil.getExpressionString(
		                context, content, "zaltetro_f0[0-9]{2}|zaltetro_f10[0-5]");
		        viewHolder.contentView.setText(spannableString);
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
		    
		    //pattern to match url
		    viewHolder.contentView.setAutoLinkMask(0);
		    Pattern pattern = Pattern.compile("(http|https)://[0-9A-Za-z:/[-]_#[?][=][.][&]]*");
		    int matchFilter = Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS;
		    // Linkify puts this prefix in front of any match that does not already start with it.
		    // Web addresses therefore become links to the app's URL scheme, carrying the address
		    // after zaltetro_uid=.
		    String prefix = String.format("%s/?%s=", KFUtils.getUrlScheme(context), "zaltetro_uid");
		    
		    Linkify.addLinks(viewHolder.contentView, pattern, prefix, null, new TransformFilter(){
				@Override
				public String transformUrl(Matcher match, String url) {
					// Returns the whole match unchanged, so only the prefix alters the link.
					return match.group(0);
				}});
		    // The email and phone mask only takes effect on later setText calls on this view, not
		    // on the text already set.
		    viewHolder.contentView.setAutoLinkMask(matchFilter);
		}

		// Tapping elsewhere on the row also hides the keyboard and both activity panels.
		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				KFUtils.showSysSoftKeybord(context, false);
				((KFChatActivity)context).bottomPanel.setVisibility(View.GONE);
				((KFChatActivity)context).extraPanel.setVisibility(View.GONE);
			}
		});
		
		return convertView;
	}

	/**
	 * Caches the row's child views. agentNicknameView is set only on incoming rows, and
	 * sendProgress and sendErrorView only on outgoing rows; on the other row type they stay null.
	 */
	static class ViewHolder {
		public ImageView headerView;
		public TextView timestampView;
		public TextView contentView;
		public ImageView imageView;
		public TextView voiceView;
		public TextView voiceLengthView;
		public TextView agentNicknameView;
		public ProgressBar sendProgress;
		public ImageView sendErrorView;
		public boolean isSend = true;
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		KFLog.d("mediaplayer error what:" + what + " extra:" + extra);
		mediaPlayer.reset();
		return false;
	}
	
	/**
	 * Link for one robot action. Each branch tells the server through KFAPIs or opens the
	 * leave-message screen, and most also echo a local message through appendMessage.
	 */
	private class ClickableLinkSpan extends ClickableSpan {  
		private String actionCode;
		private String label;
		
		public ClickableLinkSpan(String actionCode, String label) {
			this.actionCode = actionCode;
			this.label = label;
		}

		//在onClick方法中处理点击事件  
		@Override
		public void onClick(View widget) {  
			/*
			 * 01表示重新加入机器人会话
			 * 02表示转人工客服
			 * 03表示留言
			 * 其余表示发送询问
			 */
			if(actionCode.equals("01")) {
				KFAPIs.robotJoinChat(userId, context);
				
				// The resolver's value is passed to context.getString to load the actual text.
				String txtToRobot = context.getString(KFResUtil.getResofR(context).getString("zaltetro_robot_get_default"));
				((KFChatActivity)context).appendMessage(txtToRobot, true);
			}
			else if(actionCode.equals("02")) {
				// 转人工客服
				XmppTag xmppTag = XmppTag.getInstance(context);
				KFAPIs.joinChatSession(userId, xmppTag.getNickname(), context);

				String txtToAgent = context.getString(KFResUtil.getResofR(context).getString("zaltetro_robot_is_routing_human_service"));
				((KFChatActivity)context).appendMessage(txtToAgent, true);
			}
			else if(actionCode.equals("03")) {
				// 留言
				((KFChatActivity)context).goLeaveMessage();
			}
			else {
				// 其余情况：发送询问
				KFAPIs.robotQueryAnswer(userId, actionCode, context);

				((KFChatActivity)context).appendMessage(label, true);
			}
		}

		@Override  
		public void updateDrawState(TextPaint ds) {  
			// 使用链接颜色并显示下划线  
			ds.setColor(ds.linkColor);  
			// Draws the span in the paint's link color with an underline, like a standard link.
			ds.setUnderlineText(true);  
		}  
	}  
}
