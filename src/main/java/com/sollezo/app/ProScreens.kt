/*
 * Compose screens for the Pro service: phone sign-in by texted code, a subscription summary, a
 * list of server-side SMS and voice reminders, and a form that schedules one. Each screen branches
 * on MedicineModel.memberToken: while it is blank, it shows sign-in or a link to the membership
 * screen; once it is set, it shows member features. Member details are read from the JSON in
 * memberInfo, with features and subscription state taken from it. Every network action goes
 * through m.launch, and m.busy disables the buttons while a call runs. updateRemoteLink sets the
 * state of locally stored copies of a reminder that match a client key.
 */
package com.sollezo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ListAlt
import androidx.compose.material.icons.automirrored.rounded.Login
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.PermPhoneMsg
import androidx.compose.material.icons.rounded.RateReview
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Sms
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarOutline
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * The code field only appears after a send-code call, because codeSent becomes true only once
 * requestMemberCode returns inside the launched block. Editing the phone number resets codeSent,
 * so changing the number hides the code field until a new code is requested. Both send and login
 * require the consent toggle. When memberInfo is null, the screen shows an empty phone, an
 * inactive badge and both channels as not configured on the server. The reminder list is drawn
 * below the panel only while signed in.
 */
@Composable fun MembershipScreen(m:MedicineModel){val phone=remember{mutableStateOf("")};val code=remember{mutableStateOf("")};val agreed=remember{mutableStateOf(false)};val codeSent=remember{mutableStateOf(false)};Page{Panel{Heading("خدمات پرو");Muted("یادآوری با پیامک و تماس به شمارهٔ تأییدشده، از طریق سرور سامانه ارسال می‌شود.");if(m.memberToken.isBlank()){Entry("شماره همراه",phone.value,{phone.value=it;codeSent.value=false},KeyboardType.Phone);Toggle("ثبت شماره و دریافت کد ورود را تأیید می‌کنم",agreed.value,{agreed.value=it});Action("ارسال کد ورود",Icons.Rounded.Sms,agreed.value&&!m.busy){m.launch{m.requestMemberCode(phone.value);codeSent.value=true}};if(codeSent.value){Entry("کد پیامک‌شده",code.value,{code.value=it},KeyboardType.Number);Action("ورود به خدمات پرو",Icons.AutoMirrored.Rounded.Login,!m.busy&&agreed.value){m.launch{memberLoginAndClear(m,phone,code)}}}}else{val info=m.memberInfo;val features=info?.optJSONObject("capabilities");val active=info?.optBoolean("active")==true;Txt(info?.s("phone")?:"");Badge(if(active)"اشتراک فعال" else "اشتراک غیرفعال",!active);info?.s("until")?.takeIf{it.isNotBlank()}?.let{Muted("اعتبار تا: ${displayDate(it,null,true)}")};Muted("پیامک: ${if(features?.optBoolean("sms")==true)"آماده" else "روی سرور تنظیم نشده"}");Muted("تماس: ${if(features?.optBoolean("voice")==true)"آماده" else "روی سرور تنظیم نشده"}");Secondary("بررسی اشتراک",Icons.Rounded.Refresh,!m.busy){m.launch{m.refreshMember()}};Secondary("خروج از حساب پرو",Icons.AutoMirrored.Rounded.Logout,!m.busy){m.launch{m.memberLogout()}}};Muted("فعال‌سازی اشتراک و تنظیم سرویس ارسال در پنل مدیریت انجام می‌شود.")};if(m.memberToken.isNotBlank())RemoteReminderList(m)}}
/**
 * The refresh counter is passed to remoteState, so incrementing it from the retry or update button
 * changes that argument and requests the list again. Only reminders whose state is "pending" get a
 * cancel button. That button does not delete anything directly: it stores a ConfirmAction in
 * m.confirm, whose callback runs deleteRemoteReminder with the same counter.
 */
@Composable fun RemoteReminderList(m:MedicineModel){val refresh=remember{mutableIntStateOf(0)};val response=remoteState(m,"/api/member/reminders/",refresh.intValue,true);Heading("درخواست‌های پیامک و تماس");RemoteStatus(response){refresh.intValue+=1};response.data?.items("items")?.forEach{reminder->Panel{Heading(if(reminder.s("kind")=="appointment")"یادآوری نوبت" else "یادآوری دارو");Muted(displayDate(reminder.s("dueAt"),null,true));Badge(statusName(reminder.s("state")));Muted(if(reminder.s("channel")=="sms")"پیامک" else "تماس");if(reminder.s("state")=="pending")TextButton(onClick={m.confirm=ConfirmAction("لغو یادآوری سروری؟","این درخواست پیامک یا تماس لغو می‌شود.","لغو یادآوری",true){deleteRemoteReminder(m,reminder,refresh)}},content=ComposableSingletonsProScreens.cancelReminderButtonContent)}};Secondary("به‌روزرسانی وضعیت ارسال",Icons.Rounded.Refresh){refresh.intValue+=1}}
/**
 * A reminder's local copies can sit in any appointment's remoteReminders list or in the settings'
 * remoteReminders list, so both are searched. Only entries with the same clientKey, this model's
 * server and the current member id are changed, and the whole update runs inside one mutate call.
 */
suspend fun MedicineModel.updateRemoteLink(key:String,state:String){mutate{v->for(appointment in v.items("appointments"))appointment.items("remoteReminders").filter{it.s("clientKey")==key&&it.s("server")==server&&it.s("memberId")==memberInfo?.s("id")}.forEach{it.put("state",state)};settings(v).items("remoteReminders").filter{it.s("clientKey")==key&&it.s("server")==server&&it.s("memberId")==memberInfo?.s("id")}.forEach{it.put("state",state)};v}}
/**
 * The default send time is three hours before the appointment in the phone's zone, but only if
 * that is more than 180 seconds away; otherwise it is one hour from now. For example, an
 * appointment at 10:00 gives 07:00, but if it is already 06:58 the default becomes 07:58. take(5)
 * cuts the time to HH:mm. Because remember has no keys, these defaults are computed once.
 * Submitting also requires an active subscription.
 */
@Composable fun RemoteReminderScreen(m:MedicineModel,s:Screen){val root=m.data?:return;val appointment=if(s.kind=="appointment")row(root,"appointments",s.id) else null;val default=appointment?.s("at")?.let{Instant.parse(it).minusSeconds(3*3600L).atZone(ZoneId.systemDefault())}?.takeIf{it.toInstant()>Instant.now().plusSeconds(180)}?:ZonedDateTime.now().plusHours(1);val date=remember{mutableStateOf(default.toLocalDate().toString())};val time=remember{mutableStateOf(default.toLocalTime().toString().take(5))};val channel=remember{mutableStateOf("sms")};val confirm=remember{mutableStateOf(false)};Page{Panel{Heading(if(appointment!=null)appointment.s("doctor") else row(root,"medicines",s.id)?.s("name")?:"یادآوری دارو");if(m.memberToken.isBlank()){Action("ورود به خدمات پرو",Icons.AutoMirrored.Rounded.Login){m.go("membership")}}else{Muted("ارسال فقط به شمارهٔ تأییدشده: ${m.memberInfo?.s("phone")}");DateInput("روز ارسال",date.value,{date.value=it},settings(root).s("calendar"));TimeInput("ساعت ارسال؛ ساعت گوشی",time.value,{time.value=it});Choice("روش یادآوری",channel.value,listOf("sms" to "پیامک","voice" to "تماس صوتی")){channel.value=it};Muted("هر ثبت، یک پیام یا تماس در همین زمان ایجاد می‌کند. پیام شامل نام دارو یا جزئیات نسخه نیست.");Toggle("ارسال این یادآوری از سرور را تأیید می‌کنم",confirm.value,{confirm.value=it});Action("ثبت یادآوری سروری",Icons.Rounded.PermPhoneMsg,confirm.value&&!m.busy&&m.memberInfo?.optBoolean("active")==true){m.launch{submitRemoteReminder(m,appointment,root,date,time,confirm,channel,s)}};if(m.memberInfo?.optBoolean("active")!=true)Muted("اشتراک پرو فعال نیست.")}};Secondary("وضعیت پیام‌ها و تماس‌ها",Icons.AutoMirrored.Rounded.ListAlt){m.go("membership")}}}
/**
 * The visit day is sent as a plain date; submitRating rejects a day in the future.
 */
@Composable fun RatingScreen(m:MedicineModel,s:Screen){val stars=remember{mutableIntStateOf(5)};val date=remember{mutableStateOf(s.seed?.s("at")?.takeIf{it.isNotBlank()}?.let{Instant.parse(it).atZone(ZoneId.systemDefault()).toLocalDate().toString()}?:today().toString())};val text=remember{mutableStateOf("")};val confirm=remember{mutableStateOf(false)};Page{Panel{Heading(s.seed?.s(if(s.kind=="appointment")"doctor" else "name")?:"نظر دربارهٔ پزشک");if(m.memberToken.isBlank()){Action("ورود برای ثبت نظر",Icons.AutoMirrored.Rounded.Login){m.go("membership")}}else{Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.Center,verticalAlignment=Alignment.Top){for(star in 1..5){IconButton(onClick={stars.intValue=star}){AppIcon(if(star<=stars.intValue)Icons.Rounded.Star else Icons.Rounded.StarOutline,star.toString(),tint=MaterialTheme.colorScheme.primary)}}};DateInput("روز مراجعه",date.value,{date.value=it},m.data?.let{settings(it)}?.s("calendar")?:"persian");Entry("نظر شما دربارهٔ مراجعه",text.value,{text.value=it.take(2_000)},KeyboardType.Text,true);Toggle("مراجعه انجام شده و انتشار نظر را تأیید می‌کنم",confirm.value,{confirm.value=it});Muted("نظر پس از تأیید مدیر منتشر می‌شود. ثبت نظر طبق تنظیمات فعلی سرور به اشتراک پرو نیاز دارد.");Action("ارسال نظر برای بررسی",Icons.Rounded.RateReview,confirm.value&&!m.busy){m.launch{submitRating(s,m,date,stars,text)}}}}}}
